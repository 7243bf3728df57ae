/*
 * Mediates between a MapDao repository and a MapView: each operation runs its repository work on
 * the RxJava io scheduler, delivers results on the Android main thread and reports them through
 * MapView callbacks. Subscriptions are registered in the inherited disposables container so
 * cancelAll and dispose can stop them. loadDepthMap gathers depth points for a map and the other
 * maps of its session, corrects them by each map's correction value, and builds a contour DepthMap
 * that is streamed tile by tile. That model then backs depthAt and reportDepthAt. After dispose
 * the repository, view and point cache are null.
 */
package ru.telvevan.androidclient.maps.presenter;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.mapbox.mapboxsdk.geometry.LatLng;

import io.reactivex.BackpressureStrategy;
import io.reactivex.CompletableObserver;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Cancellable;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DisposableSubscriber;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import ru.telvevan.androidclient.maps.contour.ContourResult;
import ru.telvevan.androidclient.maps.contour.DepthMap;
import ru.telvevan.androidclient.maps.contour.cache.DepthMapCache;
import ru.telvevan.androidclient.maps.repository.MapDao;
import ru.telvevan.androidclient.maps.repository.depth.DepthPoint;
import ru.telvevan.androidclient.maps.repository.place.MyPlace;
import ru.telvevan.androidclient.maps.repository.dto.Session;
import ru.telvevan.androidclient.maps.repository.dto.SessionPoint;
import ru.telvevan.androidclient.maps.util.FileUtils;

public class MapPresenter extends BasePresenter {
  private MapDao repository;
  private MapView view;
  /**
   * Subscriber of the current contour load; replaced on each loadDepthMap call and disposed by
   * cancelAll and dispose.
   */
  private DisposableSubscriber observer = null;
  /**
   * Contour model built by the latest load; null until a load reaches tile building, and released
   * before it is replaced.
   */
  private DepthMap depthLine;
  /**
   * Ids of maps whose points are already in depthPoints; a partial redraw keeps them, so those
   * maps are not read from the repository again.
   */
  private HashSet<Long> sessionIds = new HashSet<>();
  /**
   * Offset-corrected depth points keyed by map id, reused on partial redraws.
   */
  private HashMap<Long, List<DepthPoint>> depthPoints = new HashMap<>();
  private static final String TAG = "q";
  /**
   * Set by cancelAll and checked before each tile so a running build stops emitting; reset at the
   * start of loadDepthMap and loadDemoRoute.
   */
  private boolean cancelled;

  /**
   * Passed to the tile emitter as its cancel action; its cancel does nothing, so stopping a build
   * depends on the cancelled flag.
   */
  Cancellable cancellable = new Cancellable() {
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
   * Returns null for null or empty JSON, otherwise maps it onto Session with Gson; toLocations
   * accepts that null.
   */
  private Session parseRoute(String json) {
    if (TextUtils.isEmpty(json)) {
      return null;
    }

    Gson gson = new Gson();

    return gson.fromJson(json, Session.class);
  }

  /**
   * Adds the map's correction value to each point in place, clamping at zero, and returns the same
   * list. For example, depth 1.2 with correction -2.0 becomes 0, and with correction 0.5 becomes
   * 1.7.
   */
  private List<DepthPoint> applyDepthOffset(ru.telvevan.androidclient.maps.repository.depthmap.DepthMap model,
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
   * Builds Location objects with an empty provider, copying only latitude and longitude; a null
   * session or point list gives an empty list.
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
   * Cancels work first, then releases the contour model and drops references; each release step is
   * wrapped so a null observer or depthLine does not stop the rest.
   */
  @Override
  public void dispose() {
    super.dispose();
    cancelAll();
    try {
      this.observer.dispose();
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
   * Stops the running tile build and the registered subscriptions, empties DepthMapCache and
   * forgets loaded map ids, so the next loadDepthMap rereads every map's points.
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
      this.observer.dispose();
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    try {
      this.disposables.clear();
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
   * Inserts the map on the io thread and reports the new id with onSessionSaved. A given depth
   * point gets that id and is passed to insertRecord, which starts its own separate insert.
   */
  public void saveSession(final ru.telvevan.androidclient.maps.repository.depthmap.DepthMap model, final DepthPoint depthPoint) {
    Single.fromCallable(new Callable<Long>() {
                @Override
                public Long call() throws Exception {
                  long id = repository.insertDepthMap(model);
                  if (depthPoint != null) {
                    depthPoint.setMapId(id);
                    insertRecord(depthPoint);
                  }
                  return id;
                }
              }
        )
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new DisposableSingleObserver<Long>() {
          @Override
          protected void onStart() {
            // Registering here lets cancelAll and dispose stop delivery to the view.
            disposables.add(this);
          }

          @Override
          public void onError(Throwable e) {
            view.onError(e.getMessage());
          }

          @Override
          public void onSuccess(Long id) {
            view.onSessionSaved(id);
          }
        });
  }

  /**
   * Stores the point on the io thread, writes the generated id back onto it, then reports it with
   * onRecordInserted.
   */
  public void insertRecord(DepthPoint point) {
    // saveSession calls this from its background thread, which can outlast dispose.
    if (disposables == null)
      return;
    Single.fromCallable(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                  long id = repository.insertDepthPoint(point);
                  point.setId(id);
                  return true;
                }
              }
        )
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new DisposableSingleObserver<Boolean>() {
          @Override
          protected void onStart() {
            disposables.add(this);
          }

          @Override
          public void onError(Throwable e) {
            view.onError(e.getMessage());
          }

          @Override
          public void onSuccess(Boolean success) {

            // The view may already be null after dispose; the resulting NullPointerException is
            // only logged.
            try {
              view.onRecordInserted(point);
            } catch (NullPointerException npe) {
              npe.printStackTrace();
            }

          }
        });
  }

  /**
   * Saves the place through insertMyPlace and reports it with onRecordUpdated.
   */
  public void updateRecord(final MyPlace point) {
    Single.fromCallable(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                  repository.insertMyPlace(point);
                  return true;
                }
              }
        )
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new DisposableSingleObserver<Boolean>() {
          @Override
          protected void onStart() {
            disposables.add(this);
          }

          @Override
          public void onError(Throwable e) {
            view.onError(e.getMessage());
          }

          @Override
          public void onSuccess(Boolean success) {
            view.onRecordUpdated(point);
          }
        });
  }

  /**
   * Forwards each contour tile to onDepthChunk; an error is reported and followed by
   * onLoadStopped, while normal completion gives onLoadComplete.
   */
  protected DisposableSubscriber createDepthObserver() {
    return new DisposableSubscriber<ContourResult>() {
      @Override
      public void onComplete() {
        view.onLoadComplete();
      }

      @Override
      public void onError(Throwable e) {

        view.onError(e.getMessage());
        //Stopping
        view.onLoadStopped();
      }

      @Override
      public void onNext(ContourResult contourResult) {
        view.onDepthChunk(contourResult);
      }
    };
  }

  /**
   * Negative depths are not passed to the view; nothing happens before a contour model exists.
   */
  public void reportDepthAt(LatLng position) {
    if (depthLine == null)
      return;

    double value = depthLine.depthAt(position);
    if (value >= 0) {
      view.onDepthAt(value, position);
    }
  }
  /**
   * Returns -1 when no contour model is loaded, otherwise the model's depth at the location's
   * coordinates.
   */
  public double depthAt(Location location) {
    if (depthLine == null)
      return -1d;

    return depthLine.depthAt(new LatLng(location.getLatitude(), location.getLongitude()));
  }

  /**
   * Fetches the session's other maps, puts the given model first, loads or reuses each map's
   * corrected points, collects them into one list of batches, then builds the tiles on the io
   * thread and delivers them to a fresh observer on the main thread.
   */
  public void loadDepthMap(ru.telvevan.androidclient.maps.repository.depthmap.DepthMap model, boolean isPartialRedraw) {
    cancelled = false;
    if (disposables == null)
      return;

    Log.d(TAG, "isPartialRedraw: " + isPartialRedraw);
    // A full redraw forgets loaded ids so every map's points are read again.
    if (!isPartialRedraw)
      sessionIds.clear();
    this.observer = createDepthObserver();
    DepthMapCache.init();

    repository.findDepthMapsBySession(model.getSessionId())
        .flatMapObservable(models -> {
          // The given model goes first so its points lead the batches.
          models.add(0, model);
          return Observable.fromIterable(models);
        })
        .map(depthMap -> {


          // depthPoints is null after dispose; returning null from map makes RxJava signal an
          // error, which ends the load through onError.
          if (depthPoints == null)
            return null;
          // Keyed by the map's own id, not its session id.
          long sessionId = depthMap.getId();

          Log.d(TAG, "Add session: " + sessionId + ", ignore: " + sessionIds.contains(sessionId));
          if (!sessionIds.contains(sessionId)) {
            sessionIds.add(sessionId);
            List<DepthPoint> points = repository.getDepthPoints(sessionId);
            points = applyDepthOffset(depthMap, points);
            depthPoints.put(sessionId, points);
            return points;
          }
          return depthPoints.get(sessionId);
        })
        .toList()
        .flatMapPublisher(batches -> Flowable.create(emitter -> {
          // Frees the previous contour model before a new one replaces it.
          if (depthLine != null) {
            depthLine.release();
          }
          emitter.setCancellable(cancellable);
          depthLine = new DepthMap(batches, 0);
          // Builds 16 tiles, levels 0 through 15. cancelled is checked before each one, so
          // cancelAll stops further tiles, and each result is tagged with its level before it is
          // emitted.
          for (int i = 0; i <= 15; i++) {
            if (cancelled)
              break;


            ContourResult contourResult = depthLine.buildTile(i, 15);
            contourResult.setLevel(i);
            emitter.onNext(contourResult);
          }
          Log.d(TAG, "flatMapPublisher complete");
          emitter.onComplete();

        }, BackpressureStrategy.BUFFER))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeWith(observer);
    // Added after subscribing so cancelAll and dispose can stop this load.
    disposables.add(observer);
  }

  /**
   * Reads demo.json from the app assets, parses it into a Session and replays its points as
   * Locations, emitted back to back with no delay. The first goes to onFirstLocation and the rest
   * to onLocationUpdated, then onPlaybackComplete.
   */
  public void loadDemoRoute(Context context) {
    cancelled = false;
    DisposableSubscriber callback = new DisposableSubscriber<Location>() {
      private boolean first = false;
      @Override
      public void onComplete() {
        view.onPlaybackComplete();
      }

      @Override
      public void onError(Throwable e) {
        view.onError(e.getMessage());
      }

      @Override
      public void onNext(Location location) {
        if (!first) {
          view.onFirstLocation(location);
          first = true;
        } else {
          view.onLocationUpdated(location);
        }
      }
    };
    // Registered before subscribing so cancelAll can stop playback.
    disposables.add(callback);
    Flowable.fromCallable(new Callable<InputStream>() {
      @Override
      public InputStream call() throws Exception {
        return context.getAssets().open("demo.json");
      }
    })
        .flatMap(new Function<InputStream, Flowable<Location>>() {
          @Override
          public Flowable<Location> apply(InputStream input) throws Exception {
            String json = FileUtils.readStream(input);
            Session session = parseRoute(json);
            List<Location> locations = toLocations(session);
            return Flowable.fromIterable(locations);
          }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())

        .subscribe(callback);
  }

  /**
   * Stores the palette id of the map; only errors reach the view.
   */
  void updatePaletteId(long mapId, int paletteId) {
    repository.updatePaletteId(mapId, paletteId)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new CompletableObserver() {
               @Override
               public void onComplete() {

               }

               @Override
               public void onError(Throwable e) {
                 view.onError(e.getMessage());
               }

               @Override
               public void onSubscribe(Disposable d) {
                 // Keeping the Completable's disposable lets cancelAll stop the update.
                 disposables.add(d);
               }
             }
        );
  }

  /**
   * Writes the point through addDepthPoint with its map id, coordinates and depth narrowed to
   * float. Unlike insertRecord, it writes no id back and tells the view nothing on success.
   */
  public void savePoint(final DepthPoint point) {
    Single.fromCallable(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                  repository.addDepthPoint(point.getMapId(), point.getLatitude(), point.getLongitude(), (float) point.getDepth());
                  return true;
                }
              }
        ).subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new DisposableSingleObserver<Boolean>() {
          @Override
          protected void onStart() {
            disposables.add(this);
          }

          @Override
          public void onError(Throwable e) {
            view.onError(e.getMessage());
          }

          @Override
          public void onSuccess(Boolean success) {
          }
        });
  }

}
