/*
 * Builds its list of screen titles in code and starts the matching screen when an item is tapped.
 * SCREENS and TITLES are parallel arrays: the adapter is filled from TITLES, so a tapped row's
 * position indexes SCREENS directly.
 */
package com.pelreVan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher and the screens' parent: lists the screens by title and opens the one tapped.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Must keep the same length and order as TITLES; a title without a screen at its position
     * would make onItemClick index past the end.
     */
    private static final Class<?>[] SCREENS = {Audio599986.class, Audio602465.class, Audio602466.class, Audio602467.class};
    private static final int[] TITLES = {R.string.Audio599986_activity_title, R.string.Audio602465_activity_title,
            R.string.Audio602466_activity_title, R.string.Audio602467_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 (the first title) opens Audio599986, position 1 opens Audio602465, and so on.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
