/*
 * Screen that shows the maps menu layout and sends each of three buttons to its own activity
 * through an explicit intent from this activity. onCreate sets the content view first and only
 * then calls setupViews, which wires the toolbar and buttons. The order matters because every
 * setup method looks its view up by id, and that lookup finds nothing before the layout is set.
 */
package ru.telvevan.androidclient.maps;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import ru.telvevan.androidclient.maps.view.history.HistoryActivity;
import ru.telvevan.androidclient.maps.view.myplace.MyPlacesActivity;
import ru.telvevan.androidclient.maps.view.regions.offline.OfflineRegionsActivity;
import ru.telvevan.praktik.R;

public class MapsMainActivity extends android.support.v7.app.AppCompatActivity {
	protected void setupToolbar() {
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		// The action bar used here is the one installed from the layout's toolbar just above,
		// which is why setSupportActionBar must run first.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
	}

	protected void setupRegionsButton() {
		Button regionsButton = findViewById(R.id.maps_regions);
		regionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MapsMainActivity.this, OfflineRegionsActivity.class));
			}
		});
	}


	protected void setupMyPlacesButton() {
		Button myPlacesButton = findViewById(R.id.maps_my_places);
		myPlacesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MapsMainActivity.this, MyPlacesActivity.class));
			}
		});
	}

	protected void setupHistoryButton() {
		Button historyButton = findViewById(R.id.maps_history);
		historyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MapsMainActivity.this, HistoryActivity.class));
			}
		});
	}

	protected void setupViews() {
		setupToolbar();
		setupRegionsButton();
		setupMyPlacesButton();
		setupHistoryButton();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maps_main);
		setupViews();
	}
}
