/*
 * Quick-start screen. Each of four items launches a session through SessionLauncher with its own
 * ModeList mode: shallow, throw, trolling or winter. The toolbar shows an up arrow and the
 * quick_start title, and up acts like back.
 */
package ru.telvevan.androidclient;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import ru.telvevan.androidclient.mode.ModeList;
import ru.telvevan.androidclient.session.SessionLauncher;
import ru.telvevan.praktik.R;

public class QuickStartActivity extends BaseActivity {

  /**
   * Each listener passes this activity twice to launchSession, as the two arguments that call
   * takes.
   */
  private void bindItemClicks() {
    findViewById(R.id.shallow_item).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        SessionLauncher.launchSession(QuickStartActivity.this, QuickStartActivity.this, ModeList.shallowMode);
      }
    });
    findViewById(R.id.throw_item).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        SessionLauncher.launchSession(QuickStartActivity.this, QuickStartActivity.this, ModeList.throwMode);
      }
    });
    findViewById(R.id.trolling_item).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        SessionLauncher.launchSession(QuickStartActivity.this, QuickStartActivity.this, ModeList.trollingMode);
      }
    });
    findViewById(R.id.winter_item).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        SessionLauncher.launchSession(QuickStartActivity.this, QuickStartActivity.this, ModeList.winterMode);
      }
    });
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_quick_start);
    // Must run after setContentView, since it looks up the toolbar in the inflated layout.
    setupToolbar();
    bindItemClicks();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // Up goes through onBackPressed, so it behaves exactly like the back key.
        onBackPressed();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Protected, so a subclass can replace the toolbar setup. getSupportActionBar is non-null here
   * because setSupportActionBar was called just before.
   */
  protected void setupToolbar() {
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setDisplayShowHomeEnabled(true);
    actionBar.setTitle(R.string.quick_start);
  }
}
