package ru.telvevan.androidclient.maps.presenter;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.mapbox.mapboxsdk.geometry.LatLng;

import d.b.j_2;
import d.b.t.c_2;
import d.b.t.e_2;
import d.b.y.a;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import ru.telvevan.androidclient.maps.contour.ContourResult;
import ru.telvevan.androidclient.maps.contour.DepthMap;
import ru.telvevan.androidclient.maps.contour.cache.DepthMapCache;
import ru.telvevan.androidclient.maps.repository.MapDao;
import ru.telvevan.androidclient.maps.repository.depth.DepthPoint;
import ru.telvevan.androidclient.maps.repository.db.map.DepthMapRecord;
import ru.telvevan.androidclient.maps.repository.place.MyPlace;
import ru.telvevan.androidclient.maps.repository.dto.Session;
import ru.telvevan.androidclient.maps.repository.dto.SessionPoint;
import ru.telvevan.androidclient.maps.util.FileUtils;

/**
 * Runs map storage and contour work and reports results through MapView. After dispose the view
 * and repository are null, so an instance is not reused.
 */
public class MapPresenter extends BasePresenter {
  private MapDao repository;
  private MapView view;
  private a observer = null;
  private DepthMap depthLine;
  private HashSet<Long> sessionIds = new HashSet<>();
  private List<DepthPoint> depthPoints = new ArrayList<>();
  private static final String TAG = "q";
  /**
   * Checked between contour levels in loadDepthMap; set by cancelAll and reset when a new load or
   * demo starts.
   */
  private boolean cancelled;

  /**
   * Handed to the contour emitter as its cancel action. It does nothing, so stopping the loop
   * relies on the cancelled flag.
   */
  c_2 cancellable = new c_2() {
    @Override
    public void cancel() throws Exception {

    }
  };

  public MapPresenter(MapDao repository, MapView view) {
    super();
    this.repository = repository;
    this.view = view;
  }

  /**
   * A null or empty string gives null; otherwise Gson parses it as a Session.
   */
  private Session parseRoute(String json) {
    Session session;
    if (TextUtils.isEmpty(json)) {
      return null;
    }

    Gson gson = new Gson();

    // 1. JSON string to Java Object
    session = gson.fromJson(json, Session.class);
    return session;
  }

  /**
   * Adds the map's correction value to each point in place and clamps results below zero to 0.
   * Depth 1.2 with correction -1.5 becomes 0; with +0.5 it becomes 1.7. The same list is returned.
   */
  private List<DepthPoint> applyDepthOffset(DepthMapRecord model,
                                            List<DepthPoint> depthPoints) {
    Log.d(TAG, "Number of depth points: " + depthPoints.size());

    for (DepthPoint point : depthPoints) {
      if (point.getDepth() + model.getCorrectionValue() < 0) {
        point.setDepth(0);
      } else {
        point.setDepth(point.getDepth() + model.getCorrectionValue());
      }
    }

    return depthPoints;
  }

  /**
   * A null route or null point list gives an empty list; only latitude and longitude are set.
   */
  private List<Location> toLocations(Session route) {
    List<Location> locations = new ArrayList<>();
    if (route != null) {
      List<SessionPoint> routePoints = route.getPoints();
      if (routePoints != null) {
        for (SessionPoint routePoint : routePoints) {
          Location location = new Location("");
          location.setLatitude(routePoint.getLatitude());
          location.setLongitude(routePoint.getLongitude());
          locations.add(location);
        }
      }
    }
    return locations;
  }

  /**
   * Cancels work first, then releases and clears. Each step is guarded so a null or already
   * released field does not stop the rest.
   */
  @Override
  public void dispose() {
    super.dispose();
    cancelAll();
    try {
      this.observer.f();
    } catch (Exception e) {
    }
    try {
      this.depthLine.release();
    } catch (Exception e) {

    }
    try {
      this.depthPoints.clear();
    } catch (Exception e) {

    }
    repository = null;
    view = null;
    depthLine = null;


    observer = null;

    depthPoints = null;

  }

  /**
   * Sets cancelled first so a running contour loop stops at its next level check. It also clears
   * the contour cache and forgets which sessions were loaded.
   */
  public void cancelAll() {
    cancelled = true;

    try {
      cancellable.cancel();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    DepthMapCache.clear();
    try {
      this.observer.f();
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    try {
      this.disposables.d();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    sessionIds.clear();
  }

  @Override
  protected void finalize() throws Throwable {

    super.finalize();
  }

  public void onResume() {

  }


  /**
   * The map record is inserted first so its id can be set on the depth point before that point is
   * inserted.
   */
  public void saveSession(final DepthMapRecord model, final DepthPoint depthPoint) {
    d.b.n.g(new Callable<Long>() {
                @Override
                public Long call() throws Exception {
                  long id = repository.insertDepthMap(model);
                  if (depthPoint != null) {
                    depthPoint.setMapId(id);
                    // insertRecord starts its own chain, so onRecordInserted is reported
                    // separately from onSessionSaved.
                    insertRecord(depthPoint);
                  }
                  return id;
                }
              }
        )
        .k(d.b.x.a.b())
        .i(d.b.q.b.a.a())
        .a(new d.b.v.b_2<Long>() {
          @Override
          public void b(Throwable e) {
            view.onError(e.getMessage());
          }

          @Override
          public void j(Long id) {
            view.onSessionSaved(id);
          }
        });
  }

  public void insertRecord(DepthPoint point) {
    d.b.n.g(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                  long id = repository.insertDepthPoint(point);
                  point.setId(id);
                  return true;
                }
              }
        )
        .k(d.b.x.a.b())
        .i(d.b.q.b.a.a())
        .a(new d.b.v.b_2<Boolean>() {
          @Override
          public void b(Throwable e) {
            view.onError(e.getMessage());
          }

          @Override
          public void j(Boolean success) {

            // The view is null after dispose; the resulting exception is caught here.
            try {
              view.onRecordInserted(point);
            } catch (NullPointerException npe) {
              npe.printStackTrace();
            }

          }
        });
  }

  public void updateRecord(final MyPlace point) {
    d.b.n.g(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                  repository.updateMyPlace(point);
                  return true;
                }
              }
        )
        .k(d.b.x.a.b())
        .i(d.b.q.b.a.a())
        .a(new d.b.v.b_2<Boolean>() {
          @Override
          public void b(Throwable e) {
            view.onError(e.getMessage());
          }

          @Override
          public void j(Boolean success) {
            view.onRecordUpdated(point);
          }
        });
  }

  protected a createDepthObserver() {
    return new a<ContourResult>() {
      @Override
      public void a() {
        view.onLoadComplete();
      }

      @Override
      public void b(Throwable e) {

        view.onError(e.getMessage());
        //Stopping
        view.onLoadStopped();
      }

      @Override
      public void c(ContourResult contourResult) {
        view.onDepthChunk(contourResult);
      }
    };
  }

  /**
   * A negative value is not reported, matching the -1 that depthAt returns when no map is loaded.
   */
  public void reportDepthAt(LatLng position) {
    if (depthLine == null)
      return;

    double value = depthLine.depthAt(position);
    if (value >= 0) {
      view.onDepthAt(value, position);
    }
  }
  public double depthAt(Location location) {
    if (depthLine == null)
      return -1d;

    double value = depthLine.depthAt(new LatLng(location.getLatitude(), location.getLongitude()));
    return value;
  }

  /**
   * Does nothing once disposables is null. A full redraw forgets loaded sessions; a partial one
   * keeps them, so sessions already loaded return depthPoints instead of being read again.
   */
  public void loadDepthMap(DepthMapRecord model, boolean isPartialRedraw) {
    cancelled = false;
    if (disposables == null)
      return;

    Log.d(TAG, "isPartialRedraw: " + isPartialRedraw);
    if (!isPartialRedraw)
      sessionIds.clear();
    this.observer = createDepthObserver();
    DepthMapCache.init();

    repository.findDepthMapsBySession(model.getSessionId())
        .e(models -> {
          // Puts the requested map first so its points head the list.
          models.add(0, model);
          return j_2.m(models);
        })
        .p(depthMap -> {


          if (depthPoints == null)
            return null;
          // The map record's id is both the key in sessionIds and the point lookup key.
          long sessionId = depthMap.getId();

          Log.d(TAG, "Add session: " + sessionId + ", ignore: " + sessionIds.contains(sessionId));
          if (!sessionIds.contains(sessionId)) {
            sessionIds.add(sessionId);
            List<DepthPoint> points = repository.getDepthPoints(sessionId);
            points = applyDepthOffset(depthMap, points);
            return points;
          }
          return depthPoints;
        })
        .z()
        .f(kotlinPoints -> d.b.f_2.d(emitter -> {
          // The previous contour map is released before it is replaced.
          if (depthLine != null) {
            depthLine.release();
          }
          emitter.b(cancellable);
          depthLine = new DepthMap(kotlinPoints, 0);
          // Emits 16 levels, 0 through 15, each built as tile i of 15. A cancel stops early but
          // the emitter still completes.
          for (int i = 0; i <= 15; i++) {
            if (cancelled)
              break;


            ContourResult contourResult = depthLine.buildTile(i, 15);
            contourResult.setLevel(i);
            emitter.c(contourResult);
          }
          Log.d(TAG, "flatMapPublisher complete");
          emitter.a();

        }, d.b.a.BUFFER))
        .r(d.b.x.a.b())
        .k(d.b.q.b.a.a())
        .s(observer);
    // Registered so that cancelAll and dispose can stop it.
    disposables.c((d.b.r.b_2) observer);
  }

  /**
   * Plays back the points of the "demo.json" asset.
   */
  public void loadDemoRoute(Context context) {
    cancelled = false;
    a callback = new a<Location>() {
      private boolean first = false;
      @Override
      public void a() {
        view.onPlaybackComplete();
      }

      @Override
      public void b(Throwable e) {
        view.onError(e.getMessage());
      }

      @Override
      public void c(Location location) {
        if (!first) {
          view.onFirstLocation(location);
          first = true;
        } else {
          view.onLocationUpdated(location);
        }
      }
    };
    // Registered before the chain starts so that cancelAll can stop playback.
    disposables.c(callback);
    d.b.f_2.i(new Callable<InputStream>() {
      @Override
      public InputStream call() throws Exception {
        return context.getAssets().open("demo.json");
      }
    })
        .g(new e_2<InputStream, d.b.f_2<Location>>() {
          @Override
          public d.b.f_2<Location> a(InputStream input) throws Exception {
            String json = FileUtils.readStream(input);
            Session session = parseRoute(json);
            List<Location> locations = toLocations(session);
            return d.b.f_2.j(locations);
          }
        })
        .r(d.b.x.a.b())
        .k(d.b.q.b.a.a())

        .b(callback);
  }

  /**
   * Clears the stored points for the map and tile; only errors reach the view.
   */
  void loadDepthTile(long mapId, int tile_id) {
    repository.clearPoints(mapId, tile_id)
        .f(d.b.x.a.b())
        .d(d.b.q.b.a.a())
        .a(new d.b.c_2() {
               @Override
               public void a() {

               }

               @Override
               public void b(Throwable e) {
                 view.onError(e.getMessage());
               }

               @Override
               public void d(d.b.r.b_2 d) {
                 disposables.c(d);
               }
             }
        );
  }

  /**
   * The depth is cast to float before storing, so precision beyond float is lost.
   */
  public void savePoint(final DepthPoint point) {
    d.b.n.g(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                  repository.addDepthPoint(point.getMapId(), point.getLatitude(), point.getLongitude(), (float) point.getDepth());
                  return true;
                }
              }
        ).k(d.b.x.a.b())
        .i(d.b.q.b.a.a())
        .a(new d.b.v.b_2<Boolean>() {
          @Override
          public void b(Throwable e) {
            view.onError(e.getMessage());
          }

          @Override
          public void j(Boolean success) {
          }
        });
  }

}
