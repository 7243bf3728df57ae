/*
 * An Android screen that shows a recorded depth map on a Mapbox map, with an optional sonar
 * playback panel beside it. onResume reads a DepthMap and an import flag from the intent extras
 * and asks DepthMapPresenter to load maps and saved places. Results come back through the
 * overridden view methods: showMaps opens the record files and builds one ClientSession,
 * showDepthSamples supplies route clusters, addDepthLayer draws contours, and onLayersReady draws
 * routes and interpolates them for playback. The map arrives asynchronously in initMap, so most
 * drawing paths check mapboxMap first. releaseResources, run from onDestroy, tears the state down
 * and nulls the fields.
 */
package ru.telvevan.androidclient.maps.view.depthmap;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.PolygonOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.telvevan.androidclient.AndroidClientApplication;
import ru.telvevan.androidclient.BaseActivity;
import ru.telvevan.androidclient.NativeSettings;
import ru.telvevan.androidclient.RandomAccessPlatformFile;
import ru.telvevan.androidclient.SessionHost;
import ru.telvevan.androidclient.SessionProvider;
import ru.telvevan.androidclient.SessionSettingsFragment;
import ru.telvevan.androidclient.SonarViewFragment;
import ru.telvevan.androidclient.SplashActivity;
import ru.telvevan.androidclient.mode.ModeList;
import ru.telvevan.androidclient.maps.MapConstants;
import ru.telvevan.androidclient.maps.contour.ContourResult;
import ru.telvevan.androidclient.maps.contour.cache.DepthMapCache;
import ru.telvevan.androidclient.maps.marker.MarkerController;
import ru.telvevan.androidclient.maps.repository.depth.DepthPoint;
import ru.telvevan.androidclient.maps.repository.depthmap.DepthMap;
import ru.telvevan.androidclient.maps.repository.place.MyPlace;
import ru.telvevan.androidclient.maps.util.ColorBlender;
import ru.telvevan.androidclient.maps.util.FileUtils;
import ru.telvevan.androidclient.maps.util.Logger;
import ru.telvevan.androidclient.maps.util.MapConfig;
import ru.telvevan.androidclient.maps.util.MapHelper;
import ru.telvevan.androidclient.maps.util.RouteInterpolator;
import ru.telvevan.androidclient.maps.view.maplayers.MapSessionListActivity;
import ru.telvevan.androidclient.maps.view.navigation.NavigationActivity;
import ru.telvevan.portableclient.ClientSession;
import ru.telvevan.portableclient.IPlatformFile;
import ru.telvevan.praktik.R;

/**
 * Активити, которое показывает на карте изобаты глубин, маршрут записи и отмеченные места,
 * а в режиме разделённого экрана - ещё и запись эхолота.
 */
public class DepthMapActivity extends BaseActivity implements
        SessionHost, DepthMapView, MarkerController.MarkerCallback, SessionProvider
{
  private static final String TAG = DepthMapActivity.class.getSimpleName();
  /** Открыта ли панель настроек сессии. */
  public static boolean settingsVisible = false;
  /** Презентер, отвечает за загрузку данных карты. */
  private DepthMapPresenter presenter;

  /** Карта глубин, переданная в intent. */
  private DepthMap depthMap;

  /** Отрисовка меток и выделений на карте. */
  private MarkerController mapDrawer;

  /** Кластеры точек маршрута. */
  private List<List<DepthPoint>> routeClusters;

  /** Интерполированные кластеры маршрута, по ним ищется точка для времени воспроизведения. */
  private List<List<DepthPoint>> processedRouteClusters;

  /** Места, отмеченные пользователем. */
  private List<MyPlace> places;

  /** Маркеры отмеченных глубин, показываются при зуме больше 16. */
  private List<MarkerOptions> depthMarkers;

  /** Маркеры подписей глубин, показываются при зуме больше 16. */
  private List<MarkerOptions> depthLabels;

  /** Добавленные на карту маркеры отмеченных глубин. */
  private List<Marker> depthMarkerAnnotations;

  /** Добавленные на карту маркеры подписей глубин. */
  private List<Marker> depthLabelAnnotations;

  /** Маркер текущего местоположения при воспроизведении записи. */
  private Marker currentPositionMarker;

  /** Линия выделенной области. */
  private Polyline selectedPolyline;

  /** Action bar активити. */
  private ActionBar actionBar;

  /** Индикатор загрузки. */
  private ProgressBar progressBar;

  /** Карта Mapbox, доступна после её загрузки. */
  private MapboxMap mapboxMap;

  /** View карты. */
  private MapView mapView;

  /** Сессия воспроизведения файлов записей карты. */
  private ClientSession session;

  /** Фрагмент эхолота, показывается в режиме разделённого экрана. */
  private SonarViewFragment sonarViewFragment;

  /** Настройки эхолота для сессии. */
  private NativeSettings sonarController;

  /** Открытые файлы записей карты. */
  private ArrayList<IPlatformFile> openFiles = new ArrayList<>();
  /** Палитра карты уже передана в настройки. */
  private boolean settingsSent = false;
  /** Общий размер файлов записей в МБ. При размере больше 50 показывается предупреждение. */
  private double totalFileSizeMb = 0;
  /** Есть ли сессия, от этого зависят пункты меню. */
  private boolean hasSession;
  /** Показывать ли эхолот рядом с картой. */
  private boolean splitScreen;

  /** Активити открыто при импорте карты. */
  private boolean isImport;

  /**
   * Показывает (1) и скрывает (2) индикатор загрузки.
   */
  Handler handler = new Handler()
  {
    // Only message codes 1 and 2 are handled, and any other code is ignored. onCreate sends 1 and
    // hideProgressDelayed sends 2, each with a 600 ms delay. This handler is also used for the
    // delayed warning toast in onOptionsItemSelected.
    @Override
    public synchronized void handleMessage(Message msg)
    {
      switch(msg.what)
      {
        case 1:
          progressBar.setVisibility(View.VISIBLE);
          break;
        case 2:
          progressBar.setVisibility(View.GONE);
          break;
      }
    }
  };

  /**
   * Picks up a SonarViewFragment that the fragment manager already holds in frame_sonarview, such
   * as one restored after the activity is recreated. If there is none, the field stays null and
   * showSonarView creates a new fragment.
   */
  private void findSonarViewFragment()
  {
    Fragment f = getSupportFragmentManager().findFragmentById(R.id.frame_sonarview);
    if(f instanceof SonarViewFragment)
      sonarViewFragment = (SonarViewFragment)f;
  }

  /**
   * MapboxMap.clear removes every annotation, including polygons, polylines and markers.
   * onActivityResult therefore only has to empty the local marker lists.
   */
  private void resetMap()
  {
    if(mapboxMap != null)
      mapboxMap.clear();
  }

  /**
   * Removes only the selection outline from the map. The field keeps its reference, so a later
   * call removes the same polyline again.
   */
  private void clearSelectedRoute()
  {
    if(selectedPolyline != null)
      selectedPolyline.remove();
  }

  /**
   * Открыть файлы записей карт и создать по ним сессию воспроизведения.
   * @throws IOException если файл не удалось открыть
   */
  private void openRecordFiles(List<DepthMap> maps) throws IOException
  {
    // The session is created through the application's portable client. Paths come from
    // FileUtils.findExternalFile, and names it cannot find or that do not exist are skipped
    // without an error.
    AndroidClientApplication application = (AndroidClientApplication) getApplication();
    if (session != null) return;

    for (DepthMap m : maps)
    {
      File file = FileUtils.findExternalFile(m.getFileName());
      if(file != null && file.exists())
      {
        // Example: a file of 78,643,200 bytes gives 78,643,200 / 1,048,576 = 75.0 MB.
        double length = file.length();
        double MB = length / 1048576d; // перевод в мегабайты
        Log.d(TAG, "File size: " + MB);
        // Counted once: later calls return above, as the session already exists.
        totalFileSizeMb += MB;
        // Each file is opened read-only and kept in openFiles until closeOpenFiles runs. If the
        // constructor throws IOException, the loop stops and the files already added stay open.
        openFiles.add(new RandomAccessPlatformFile(file, "r"));
      }
    }

    // A session is created only once, from the files of the first call that finds any.
    if (!openFiles.isEmpty() && session == null)
    {
      // All files opened so far go into one history session, in the order of the maps list.
      session = application.getPortableClient().createHistorySession(openFiles.toArray(new IPlatformFile[]{}));
    }
  }

  /** Показать первую точку в трэке. */
  private void showInitialPosition()
  {
    // This method is called both when the map becomes ready and when route clusters arrive. A call
    // that finds no map returns here; it relies on the other path calling it again.
    if(mapboxMap == null) return;

    try
    {
      // With no route points, firstCluster().get(0) throws. The exception is printed and the
      // method goes on.
      MapHelper.moveCameraToTrackPoint(mapboxMap, firstCluster().get(0));
    } catch (IndexOutOfBoundsException e)
    {
      e.printStackTrace();
    }

    // Contour polygons already on the map, or no depth map at all, mean there is nothing to
    // generate. Otherwise the presenter is asked to build the contours from routeClusters.
    if(depthMap == null || !mapboxMap.getPolygons().isEmpty())
      hideProgressDelayed();
    else
      presenter.generateDepthMap(routeClusters);
  }

  private void drawPlaces()
  {
    if(mapboxMap == null) return;

    // Places are drawn only while the map holds at most one marker. With two or more markers
    // already present, the call adds nothing.
    if(depthMap != null && mapboxMap.getMarkers().size() <= 1 && places != null && !places.isEmpty())
      MapHelper.addMarkers(getBaseContext(), mapboxMap, places);
  }

  /**
   * Показать маркер текущего местоположения в переданной точке.
   * @param p местоположение
   */
  private void showCurrentPosition(LatLng p)
  {
    if(mapboxMap != null && depthMap != null)
    {
      // Each call adds a new marker and keeps only the newest one in currentPositionMarker. seekTo
      // moves that marker.
      Icon icon = IconFactory.getInstance(this).fromResource(R.drawable.ic_current_position_marker);
      currentPositionMarker = mapboxMap.addMarker(new MarkerOptions()
              .position(p).title("User location").icon(icon));
    }
  }

  /**
   * По времени найти точку маршрута, в которую надо переместить маркер.
   * @param timePosition время с сессии.
   * @return точка которую нужно установить.
   */
  private DepthPoint findPointAtTime(long timePosition)
  {
    // Does a linear scan for the half-open interval [t(d), t(d+1)) that contains the time, and
    // returns the point that starts it. Example: with times 100, 200 and 300, the time 250 returns
    // the point at 200. The time 300 matches no interval, because the last point has no successor,
    // so it falls through to the fallback. The fallback is also reached when
    // processedRouteClusters is still empty or holds only single-point clusters.
    for (List<DepthPoint> cluster : processedRouteClusters)
    {
      for(int d = 0; d < cluster.size() - 1; d++)
      {
        if(cluster.get(d).getTimePosition() <= timePosition && timePosition < cluster.get(d + 1).getTimePosition())
        {
          return cluster.get(d);
        }
      }
    }

    // Точка не найдена - берём последнюю точку первого кластера.
    return firstCluster().get(firstCluster().size() - 1);
  }

  private List<DepthPoint> flattenClusters(List<List<DepthPoint>> clusters)
  {
    // Concatenates the clusters in order. drawAllRoutes uses the result only to compute the camera
    // bounds.
    List<DepthPoint> flatten = new ArrayList<>();
    for (List<DepthPoint> cluster : clusters)
    {
      flatten.addAll(cluster);
    }

    return flatten;
  }

  private void loadDepthMap()
  {
    // Does nothing without a depth map, so it is safe to call before the intent has been read.
    if(depthMap != null)
      presenter.loadMapsFor(depthMap);
  }

  private List<LatLng> toLatLngs(List<DepthPoint> points)
  {
    // Keeps only the coordinates, in the same order. Time and depth are dropped.
    List<LatLng> list = new ArrayList<>();
    for (DepthPoint point : points)
    {
      list.add(new LatLng(point.getLatitude(), point.getLongitude()));
    }
    return list;
  }

  private List<DepthPoint> firstCluster()
  {
    // With no clusters this returns a new empty list, so get(0) on it throws
    // IndexOutOfBoundsException. Callers in showInitialPosition and drawAllRoutes catch that.
    return routeClusters.size() > 0 ? routeClusters.get(0) : new ArrayList<>();
  }

  private void handleBack()
  {
    // While the flag is set, Back never leaves the activity. It pops the settings fragment when
    // that fragment is found, and returns in every case.
    if (settingsVisible)
    {
      SessionSettingsFragment f = (SessionSettingsFragment) getSupportFragmentManager().findFragmentByTag("settingsFragment");
      if (f != null && settingsVisible)
      {
        // панель настроек открыта - закрываем её вместо возврата
        getSupportFragmentManager().popBackStack();
      }
      return;
    }

    // In import mode Back returns to the splash screen instead of the previous activity.
    if(isImport)
    {
      goToSplash();
    }
    else
    {
      super.onBackPressed();
    }
  }

  private void hideProgressDelayed()
  {
    // onCreate posts code 1 with the same 600 ms delay at an earlier time. A hide posted later is
    // therefore delivered after the show, and the bar ends up hidden.
    handler.sendEmptyMessageDelayed(2, 600);
  }

  private void hideSonarView()
  {
    // Detach keeps the fragment instance in the manager, so showSonarView can attach it again.
    // commitNow applies the change before this method returns.
    findViewById(R.id.frame_sonarview).setVisibility(View.GONE);
    if(sonarViewFragment != null)
    {
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.detach(sonarViewFragment);
      transaction.commitNow();
    }
  }

  private void prepareDepthMapSession()
  {
    // The presenter is told whether a playback session exists, so showMaps calls this only after
    // openRecordFiles.
    if(depthMap != null)
      presenter.loadDepthPoints(depthMap, (session != null));
  }

  private void refreshPresenter()
  {
    presenter.loadSavedPoints();
  }

  private void setRouteClusters(List<List<DepthPoint>> list)
  {
    // Null becomes an empty list, so later isEmpty and size calls never see null. The following
    // showInitialPosition may start contour generation.
    routeClusters = list != null ? list : new ArrayList<>();
    showInitialPosition();
  }

  private void showSonarView()
  {
    findViewById(R.id.frame_sonarview).setVisibility(View.VISIBLE);
    // When the session reports a non-zero start, the first route point takes the session's minimum
    // time position. This aligns the start of the route with the start of the recording.
    if(session != null && session.minimumTimePosition() != 0 && !firstCluster().isEmpty())
    {
      long t = session.minimumTimePosition();
      Log.d(TAG, "minimum time position: " + t);
      firstCluster().get(0).setTimePosition(session.minimumTimePosition());
    }

    // The first time, a fragment is created with its menu items hidden. Its time bar depends on
    // the total record size, and it is placed into the container.
    if(sonarViewFragment == null)
    {
      sonarViewFragment = SonarViewFragment.newInstance();
      sonarViewFragment.setMenuVisibility(false);
      // The time bar is shown only under 50 MB. At exactly 50 the bar is hidden and the warning in
      // onOptionsItemSelected is not shown either.
      sonarViewFragment.setTimeBarVisible(totalFileSizeMb < 50d);
      FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
      trans.replace(R.id.frame_sonarview, sonarViewFragment);
      trans.commitNow();
    }
    else
    {
      // On later calls, a detached fragment from hideSonarView is attached again. A fragment that
      // is already visible is left alone.
      if (!sonarViewFragment.isVisible())
      {
        {
          FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
          trans.attach(sonarViewFragment);
          trans.commitNow();
        }
      }
    }
  }

  private void goToSplash()
  {
    Intent intent = new Intent(this, SplashActivity.class);
    // If SplashActivity is already in the task, the activities above it are cleared and that
    // instance receives the intent. finish closes this screen in every case.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(intent);
    finish();
  }

  /** Заголовок и кнопки навигации тулбара. */
  private void setupToolbarState()
  {
    if(depthMap != null)
      actionBar.setTitle(depthMap.getName());

    // In import mode the Up arrow is hidden, since Back leads to the splash screen there.
    actionBar.setDisplayHomeAsUpEnabled(!isImport);
    actionBar.setDisplayShowHomeEnabled(!isImport);
  }

  @Override
  public void showMaps(List<DepthMap> list)
  {
    // The presenter keeps the list before the files are opened. An IOException is only printed,
    // and the session then stays as it was.
    presenter.setMaps(list);

    try
    {
      openRecordFiles(list);
    } catch (IOException e)
    {
      e.printStackTrace();
    }
    prepareDepthMapSession();
    if (session != null)
    {
      // Settings from a previous showMaps call are released before they are replaced. The new
      // settings are pushed to the bridge, the preset is applied, and the level is set.
      if (sonarController != null) sonarController.release();
      sonarController = new NativeSettings(this, ModeList.depthMapPresetMode, this);
      sonarController.pushAllToBridge();
      sonarController.applyPreset();
      sonarController.setLevel(2);
      session.setSettingValue(0, 0.0f);
    }

    // Menu items depend on hasSession. invalidateOptionsMenu makes onPrepareOptionsMenu run again,
    // which also applies the sonar panel state.
    hasSession = session != null;
    invalidateOptionsMenu();

    if(session == null)
    {
      Toast.makeText(this, R.string.error_record_file_not_found, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Each file is closed in its own try block, so one failure does not stop the others. The outer
   * catch covers openFiles being null after releaseResources.
   */
  protected void closeOpenFiles()
  {
    // need to close the openFiles
    try
    {
      for (IPlatformFile f : openFiles)
      {
        try
        {
          f.close();
        } catch (Exception e)
        {
          // ошибка одного файла не мешает закрыть остальные
          e.printStackTrace();
        }
      }
    } catch (NullPointerException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * The order matters: tasks are cancelled and the session is destroyed before the files it reads
   * are closed. Each step is wrapped on its own, so a null field or a failing call does not skip
   * the rest. Pending handler messages are removed before the handler reference is dropped. After
   * this, any callback that touches these fields sees null.
   */
  protected void releaseResources()
  {
    Log.d(TAG, "destroy");
    try {((AndroidClientApplication) getApplication()).getPortableClient().cancelAllTask();} catch (Exception ignored) {}
    try {session.destroy();} catch (Exception ignored) {}
    closeOpenFiles();
    try {mapView.onDestroy();} catch (Exception ignored) {}
    try {presenter.dispose();} catch (Exception ignored) {}
    try {sonarController.release();} catch (Exception ignored) {}
    try {depthMarkers.clear();} catch (Exception ignored) {}
    try {depthLabels.clear();} catch (Exception ignored) {}
    try {depthMarkerAnnotations.clear();} catch (Exception ignored) {}
    try {depthLabelAnnotations.clear();} catch (Exception ignored) {}
    try {routeClusters.clear();} catch (Exception ignored) {}
    try {processedRouteClusters.clear();} catch (Exception ignored) {}
    try {places.clear();} catch (Exception ignored) {}
    try {mapDrawer.clearMarker();} catch (Exception ignored) {}
    try {openFiles.clear();} catch (Exception ignored) {}
    try {handler.removeCallbacksAndMessages(null);} catch (Exception ignored) {}
    // Нулим
    mapView = null;
    presenter = null;
    sonarController = null;
    actionBar = null;
    progressBar = null;
    mapboxMap = null;
    depthMap = null;
    mapDrawer = null;
    routeClusters = null;
    processedRouteClusters = null;
    places = null;
    currentPositionMarker = null;
    session = null;
    sonarViewFragment = null;
    depthMarkers = null;
    depthLabels = null;
    depthMarkerAnnotations = null;
    depthLabelAnnotations = null;
    selectedPolyline = null;
    openFiles = null;
    handler = null;
  }

  @Override
  public void onPlaceChosen(MyPlace myPlace)
  {
    Intent intent = new Intent(this, NavigationActivity.class);
    // putExtra compiles here only because MyPlace is Parcelable or Serializable.
    // NavigationActivity receives it under the key "my_place".
    intent.putExtra("my_place", myPlace);
    startActivity(intent);
  }

  /**
   * Нарисовать сегмент маршрута.
   * @param points точки
   * @param progress доля уже отрисованных кластеров (не используется)
   */
  public void drawRoute(List<DepthPoint> points, float progress)
  {
    // progress is accepted but not read. The method does not check mapboxMap, so it must run after
    // the map is ready.
    Log.d(TAG, "Number of points for route: " + points.size());

    List<LatLng> list = toLatLngs(points);
    if(list.isEmpty()) return;

    mapboxMap.addPolyline(
            new PolylineOptions()
                    .addAll(list)
                    .color(ContextCompat.getColor(getBaseContext(), R.color.black))
                    .width(2f));

    // Every drawn segment rewinds the session to its minimum time position, so after drawAllRoutes
    // playback starts from the beginning.
    if(session != null)
    {
      // перемотка сессии к началу записи
      session.setCurrentTimePosition(session.minimumTimePosition());
    }
  }

  public void drawAllRoutes()
  {
    Log.d(TAG, "Number of cluster for draw routes: " + routeClusters.size());
    if(!routeClusters.isEmpty())
    {
      // Passes the fraction of clusters drawn so far. For example, with 4 clusters the values are
      // 0.25, 0.5, 0.75 and 1.0.
      for (int i = 0; i < routeClusters.size(); i++)
      {
        List<DepthPoint> points = routeClusters.get(i);
        // нарисовать кластер маршрута
        drawRoute(points, (float) (i+1) / (float) routeClusters.size());
      }

      if(!routeClusters.isEmpty())
      {
        // The camera is fitted to all route points together, not only to the first cluster.
        MapHelper.animateCamera(mapboxMap, MapHelper.boundsCameraUpdate(flattenClusters(routeClusters)));
        try
        {
          // The position marker starts at the first route point. An empty first cluster throws
          // here, and the catch only logs it.
          showCurrentPosition(new LatLng(firstCluster().get(0).getLatitude(), firstCluster().get(0).getLongitude()));
        } catch (IndexOutOfBoundsException e)
        {
          Logger.logDebugWithContext(this, "Данные карты испорчены, требуется восстановление карты.");
        }
      }
    }
  }

  @Override
  public void onSonarTouched() {}

  @Override
  public NativeSettings getSettings()
  {
    // Returns null until showMaps has created the settings for a session.
    return sonarController;
  }

  @Override
  public void showDepthSamples(List<List<DepthPoint>> clusters)
  {
    this.setRouteClusters(clusters);
  }

  @Override
  public void seekTo(long timePosition)
  {
    // перемещаем маркер текущего положения к точке, соответствующей времени воспроизведения
    if(!routeClusters.isEmpty() && currentPositionMarker != null)
    {
      DepthPoint point = findPointAtTime(timePosition);
      currentPositionMarker.setPosition(new LatLng(point.getLatitude(), point.getLongitude()));
    }
  }

  protected void initCollections()
  {
    // The presenter is created with this activity as its view. places and the file list are not
    // set here: places stays null until showPoints, and openFiles is set where it is declared. The
    // camera listener in initMap relies on these lists already existing.
    presenter = new DepthMapPresenter(MapConfig.createRepository(), this);
    mapDrawer = new MarkerController();
    routeClusters = new ArrayList<>();
    processedRouteClusters = new ArrayList<>();
    depthMarkers = new ArrayList<>();
    depthLabels = new ArrayList<>();
    depthMarkerAnnotations = new ArrayList<>();
    depthLabelAnnotations = new ArrayList<>();
  }

  @Override
  public MyPlace createPlaceAt(LatLng p)
  {
    // ищем отмеченное место с такими координатами
    if(places != null && !places.isEmpty())
    {
      for(MyPlace place: places)
      {
        if(place.getLatitude() == p.getLatitude() && place.getLongitude() == p.getLongitude())
        {
          return place;
        }
      }
    }
    return null;
  }

  @Override
  public void savePlace(MyPlace location)
  {
    presenter.savePoint(location);
  }

  @Override
  public void showPoint(MyPlace location)
  {
    // The place joins the local list and its marker is drawn or updated. places must already be
    // set by showPoints.
    places.add(location);
    mapDrawer.updateMarker(this, mapboxMap, location);
  }

  @Override
  public ClientSession getSession()
  {
    return session;
  }

  @Override
  public void addDepthLayer(ContourResult contourResult)
  {
    // All polygons of one contour share a fill color, blended between the two resource colors by
    // the contour level. The fill is drawn at 25% opacity.
    int fromColor = ContextCompat.getColor(getBaseContext(), R.color.map_start);
    int toColor = ContextCompat.getColor(getBaseContext(), R.color.map_end);
    for (ContourResult.ContourPolygon polygon : contourResult.getPolygons())
    {
      mapboxMap.addPolygon(
              new PolygonOptions()
                      .addAll(polygon.getOuterPoints())
                      .fillColor(ColorBlender.blend(fromColor, toColor, contourResult.getLevel()))
                      .addAllHoles(polygon.getHolePoints())
                      .alpha(0.25f));
      // draw the outline of the outer ring
      mapboxMap.addPolyline(
              new PolylineOptions()
                      .addAll(polygon.getOuterPoints())
                      .add(polygon.getOuterPoints().get(0))
                      .width(1.15f)
                      .color(ContextCompat.getColor(getBaseContext(), R.color.map_isoline_color)));

      // draw the outlines of the holes
      for(List<LatLng> ring: polygon.getHolePoints())
      {
        mapboxMap.addPolyline(
                new PolylineOptions()
                        .addAll(ring)
                        .add(ring.get(0))
                        .width(1.15f)
                        .color(ContextCompat.getColor(getBaseContext(), R.color.map_isoline_color)));

        // Each hole ring, and then the outer ring, is passed to the presenter. Its answer feeds
        // showFirstDepth.
        presenter.reportFirstDepth(ring);
      }
      presenter.reportFirstDepth(polygon.getOuterPoints());
    }
  }

  protected void initMap(Bundle savedInstanceState)
  {
    try
    {
      mapView = findViewById(R.id.map);
      // MapView needs onCreate before any other lifecycle call. The style is set before the map is
      // requested.
      mapView.onCreate(savedInstanceState);
      mapView.setStyleUrl(MapConfig.styleUrl());
      mapView.getMapAsync((map) -> {
        // From here on, the drawing methods that check mapboxMap can proceed. Places and the start
        // position are drawn now, in case their data arrived first.
        mapboxMap = map;
        mapDrawer.bindMapListeners(this, mapboxMap, mapView, this, true);
        drawPlaces();
        showInitialPosition();

        mapboxMap.addOnMapClickListener(clickPoint -> {
          // A tap is handled by the marker controller and also removes any area selection.
          mapDrawer.onMapClick(getBaseContext(), mapboxMap, clickPoint);
          clearSelectedRoute();
        });

        mapboxMap.addOnMapLongClickListener(clickPoint -> {
          // глубина и выделение области в точке
          presenter.reportDepthAt(clickPoint);
          presenter.selectAreaAt(clickPoint);
        });

        // маркеры глубин показываются только при большом зуме
        mapboxMap.addOnCameraMoveListener(() -> {
          try
          {
            // The threshold is strict, so at zoom 16.0 the markers are hidden. They are added once
            // when the zoom rises above 16, and removed when it falls back. Options added to the
            // lists while zoomed in appear only after zooming out and in again. With no options,
            // addMarkers returns an empty list, so the add is repeated on every camera move.
            if(map.getCameraPosition().zoom > 16d) {
              if (depthMarkerAnnotations.isEmpty()) {
                depthMarkerAnnotations = map.addMarkers(depthMarkers);
                depthLabelAnnotations = map.addMarkers(depthLabels);
              }
            } else {
              if (!depthMarkerAnnotations.isEmpty()) {
                map.removeAnnotations(depthMarkerAnnotations);
                map.removeAnnotations(depthLabelAnnotations);
                // clearing annotations
                depthMarkerAnnotations.clear();
                depthLabelAnnotations.clear();
              }
            }
          } catch (NullPointerException e)
          {
            e.printStackTrace();
          }
        });
      });
    } catch (NullPointerException e)
    {
      e.printStackTrace();
    }
  }

  @Override
  public void showDepthAt(double depth, LatLng p)
  {
    // A depth answer that arrives before the map is ready is dropped.
    if (mapboxMap == null) return;
    Log.d(TAG, "Depth: " + depth + ", on: " + p.toString());
    mapDrawer.showDistanceMarker(mapboxMap, p, depth);
  }

  protected void initToolbar()
  {
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    // actionBar must be set before setupToolbarState uses it.
    actionBar = getSupportActionBar();
    setupToolbarState();
  }

  protected void setupViews(Bundle savedInstanceState)
  {
    initToolbar();
    MapHelper.setupAttribution(getBaseContext(), getWindow().getDecorView());
    // The progress bar has to be found before the delayed code 1 from onCreate reaches the
    // handler.
    progressBar = findViewById(R.id.depth_map_progress);
    initMap(savedInstanceState);
  }

  @Override
  public void onLayersReady()
  {
    // Routes are drawn first; the playback clusters are rebuilt afterwards. Clearing first keeps
    // repeated calls from piling up clusters.
    hideProgressDelayed();
    drawAllRoutes();
    // Interpolated clusters replace the old ones, in the same order as routeClusters.
    processedRouteClusters.clear();
    for (List<DepthPoint> cluster : routeClusters)
    {
      // processedRouteClusters keeps the same index order as routeClusters.
      List<DepthPoint> interpolated = RouteInterpolator.interpolateRoute(cluster);
      processedRouteClusters.add(interpolated);
    }
  }

  @Override
  public void showPoints(List<MyPlace> points)
  {
    // приходит асинхронно
    places = points != null ? points : new ArrayList<>();
    // Markers are drawn now if the map is ready. Otherwise the map-ready callback draws them.
    drawPlaces();
  }

  @Override
  protected void finalize() throws Throwable
  {
    super.finalize();
  }

  @Override
  public void onSettingChanged(String key)
  {
    // не используется
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

    // The same constant is passed as the request code in onOptionsItemSelected.
    if(requestCode == MapSessionListActivity.REQUEST_CODE)
    {
      // A cancelled result changes nothing. On success the map and the marker lists are emptied,
      // then the session state and the saved places are loaded again.
      if(resultCode == RESULT_OK && depthMap != null)
      {
        resetMap();
        depthMarkers.clear();
        // Clearing these lists without removeAnnotations is enough, because resetMap has already
        // removed every annotation from the map.
        depthMarkerAnnotations.clear();
        depthLabels.clear();
        depthLabelAnnotations.clear();
        prepareDepthMapSession();
        refreshPresenter();
      }
    }
  }

  @Override
  public void onBackPressed()
  {
    handleBack();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    LinearLayout content = findViewById(R.id.content);
    // Portrait stacks the content vertically. Landscape and any other orientation lay it out
    // horizontally.
    if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
      content.setOrientation(LinearLayout.VERTICAL);
    else
      content.setOrientation(LinearLayout.HORIZONTAL);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_depth_map_show);
    // The collections and the presenter must exist before setupViews, because the map callback and
    // its listeners use them.
    initCollections();
    setupViews(savedInstanceState);
    // This runs after setContentView, so the container and any restored fragment can be found.
    findSonarViewFragment();

    // Обновление интерфейса.
    if(depthMap != null)
    {
      loadDepthMap();
      refreshPresenter();
    }

    // The loading indicator appears only if the load takes longer than 600 ms, that is, if no hide
    // message has cancelled it first.
    handler.sendEmptyMessageDelayed(1, 600);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.menu_depth_map, menu);
    return true;
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // Runs after super.onDestroy, so the MapView is destroyed inside releaseResources.
    releaseResources();
  }

  @Override
  public void onError(String message)
  {
    Logger.logDebugWithContext(this, message);
  }

  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
    // Forwarded so the map can free its own memory.
    mapView.onLowMemory();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
      switch (item.getItemId())
      {
        case android.R.id.home:
          handleBack();
          return true;
        case R.id.menu_action_full_screen:
        {
          // Leaving split mode only changes the flag. invalidateOptionsMenu then hides the sonar
          // panel in onPrepareOptionsMenu.
          splitScreen = false;
        }
        invalidateOptionsMenu();
        return true;
        case R.id.menu_action_layers:
        {
          Intent intent = MapSessionListActivity.createIntent(this, depthMap);
          // The request code matches the check in onActivityResult, which reloads the map on
          // RESULT_OK.
          startActivityForResult(intent, MapSessionListActivity.REQUEST_CODE);
        }

        return true;
        case R.id.menu_action_split_screen:
        {
          if(session != null)
          {
            splitScreen = true;
            invalidateOptionsMenu();
            // предупреждение при большом размере записей
            if (totalFileSizeMb > 50d)
            {
              // The toast waits 500 ms, so it appears after the menu and the sonar panel have been
              // refreshed.
              handler.postDelayed(() ->
                  Toast.makeText(DepthMapActivity.this, getString(R.string.warning_big_map), Toast.LENGTH_LONG).show(), 500);
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_record_file_not_found, Toast.LENGTH_LONG).show();
          }
        }

        return true;
        case R.id.menu_item_hide:
          // go to other activity
          goToSplash();
          return true;
        case R.id.menu_item_settings:
          // The item toggles the panel. If the fragment is missing it is added with a back stack
          // entry. If it is present, that entry is popped.
          if (getSupportFragmentManager().findFragmentByTag("settingsFragment") == null)
          {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left);
            transaction.add(R.id.settings_container, new SessionSettingsFragment(), "settingsFragment");
            transaction.addToBackStack(null);
            transaction.commit();
          }
          else
          {
            getSupportFragmentManager().popBackStack();
          }
          return true;
        default:
          return super.onOptionsItemSelected(item);
      }
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    mapView.onPause();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // The hide item shows only in import mode. The split and full-screen items are mutually
    // exclusive and need a session.
    menu.findItem(R.id.menu_item_hide).setVisible(isImport);
    menu.findItem(R.id.menu_item_settings).setVisible(!isImport);
    menu.findItem(R.id.menu_action_full_screen).setVisible(hasSession && splitScreen && !isImport);
    menu.findItem(R.id.menu_action_split_screen).setVisible(hasSession && !splitScreen && !isImport);
    // This second call decides the result: the settings item is visible whenever there is a
    // session, whatever the first call set.
    menu.findItem(R.id.menu_item_settings).setVisible(hasSession);
    // The sonar panel follows splitScreen here. As a result, every invalidateOptionsMenu also
    // shows or hides the sonar fragment.
    if(splitScreen)
    {
      showSonarView();
    }
    else
    {
      hideSonarView();
    }
    return true;
  }

  @Override
  protected void onRestoreInstanceState(Bundle in)
  {
    super.onRestoreInstanceState(in);
    // The key must match the one written in onSaveInstanceState.
    splitScreen = in.getBoolean("is_sonar_view_showing");
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    Bundle arguments = getIntent().getExtras();

    // Карта и режим импорта передаются через intent
    if(arguments != null)
    {
      // The extras are read on every resume. Loading therefore repeats each time the screen
      // returns to the foreground, for example after NavigationActivity. openRecordFiles still
      // returns early once a session exists.
      depthMap = arguments.getParcelable("depth_map");
      isImport = arguments.getBoolean("is_import", false);
    }

    try
    {
      if (depthMap != null)
      {
        loadDepthMap();
        refreshPresenter();
      }
    } catch(Exception e)
    {
      e.printStackTrace();
    }

    // This is outside the try block, so the map view resumes even if loading failed.
    mapView.onResume();
  }

  @Override
  protected void onSaveInstanceState(Bundle out)
  {
    super.onSaveInstanceState(out);
    mapView.onSaveInstanceState(out);
    // Stores the split flag under the key that onRestoreInstanceState reads.
    out.putBoolean("is_sonar_view_showing", splitScreen);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    mapView.onStart();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    mapView.onStop();
    // The contour cache is emptied each time the screen stops, not only when it is destroyed.
    DepthMapCache.clear();
  }

  public void quickSensitivityPanelToggleClicked(View v)
  {
    // Not using
  }

  public ClientSession getClientSession()
  {
    return session;
  }

  @Override
  public void showPolygon(List<LatLng> points)
  {
    // Only one selection outline exists at a time. points must not be empty, because its first
    // point is re-added to close the ring.
    clearSelectedRoute();
        selectedPolyline = mapboxMap.addPolyline(new PolylineOptions()
                .addAll(points)
                .add(points.get(0))
                .color(ContextCompat.getColor(getBaseContext(), R.color.primary_blue_transparent60))
    );
  }

  @Override
  public void updateStatus()
  {
    if (session == null) return;

    // The map's palette is sent to the sonar settings once per activity instance. settingsSent
    // prevents repeats on later status updates.
    if (!settingsSent)
    {
      sonarController.setValue(16, depthMap.getPaletteId());
      settingsSent = true;
    }

    // The fragment is looked up in its container instead of through the field, and it is updated
    // only while it is added.
    SonarViewFragment sonarView = (SonarViewFragment) getSupportFragmentManager().findFragmentById(R.id.frame_sonarview);
    if (sonarView != null)
    {
      if (sonarView.isAdded())
      {
        sonarView.updateStatus(session, ModeList.proEchoMode);
      }
    }
  }

  @Override
  public void showDeepestPoints(List<DepthMapPresenter.DepthMark> deepestPoints)
  {
    // Each deepest point adds one label option. The labels show only at zoom above 16, through the
    // camera listener. String.format uses the default locale, so 12.345 becomes "12.3", or "12,3"
    // in a comma locale.
    for (DepthMapPresenter.DepthMark deepestPoint : deepestPoints)
    {
      depthLabels.add(
              new MarkerOptions().setPosition(deepestPoint.getPoint())
                      .icon(IconFactory.getInstance(this)
                              .fromBitmap(MapHelper.createLabelMarkerIcon(this,
                                      String.format("%.1f", deepestPoint.getDepth()), MapConstants.defaultZoom, -1, 8))));
    }
  }

  @Override
  public void showFirstDepth(double depth, LatLng p)
  {
    // Глубина была запрошена в точке
    depthMarkers.add(new MarkerOptions().setPosition(p)
            .icon(IconFactory.getInstance(this)
                    .fromBitmap(MapHelper.createLabelBitmap(this,
                            String.format("%.1f", depth), MapConstants.defaultZoom,
                            -1))));
  }

}
