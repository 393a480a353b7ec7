/*
 * Reads the board entries from the string array resource, splits each on the pipe character and
 * shows the first field as a list row. A tap re-splits the entry at the tapped position and passes
 * all four fields as string extras to ListClassActivity. The boards field is kept so the click
 * handler can do this, and its index matches the row because titles are added in array order.
 */
package com.bralavel.odishabooks;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * The launcher: lists the boards of R.array.boards ("title|bid|limit|type"). A tap opens
 * ListClassActivity for that board.
 */
public class MainActivity extends AppCompatActivity {
    String[] boards;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainactivity);
        boards = getResources().getStringArray(R.array.boards);
        ArrayList<String> titles = new ArrayList<>();
        for (String board : boards) {
            // The pipe is escaped because split takes a regular expression; an entry without a
            // pipe shows whole as its title.
            titles.add(board.split("\\|")[0]);
        }
        ListView listView = findViewById(R.id.listBoards);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes boards directly since titles kept the same order; for "A|1|5|x"
                // the extras become title A, bid 1, limit 5 and type x.
                String[] board = boards[position].split("\\|");
                Intent intent = new Intent(MainActivity.this, ListClassActivity.class);
                intent.putExtra("title", board[0]);
                intent.putExtra("bid", board[1]);
                intent.putExtra("limit", board[2]);
                intent.putExtra("type", board[3]);
                startActivity(intent);
            }
        });
    }
}
