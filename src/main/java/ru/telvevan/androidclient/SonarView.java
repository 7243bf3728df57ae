/*
 * An OpenGL ES 2 surface that draws a ClientSession and routes touch gestures and a SeekBar time
 * scrubber to that session. The session comes from the hosting context, which attachTimeBar casts
 * to SessionHost. Until attachTimeBar runs, activity is null, so rendering, touch, pause and
 * resume need it first. Renderer callbacks run on the GL thread and capture the current EGL
 * context into contextHolder. Tasks passed to executeInRenderingContext are queued on that thread
 * and restore the captured context before they run. Touch events go to the scale detector first,
 * and reach the gesture detector only while no scaling is under way.
 */
package ru.telvevan.androidclient;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.SeekBar;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import ru.telvevan.androidclient.maps.view.depthmap.DepthMapActivity;
import ru.telvevan.portableclient.ClientSession;
import ru.telvevan.portableclient.IPackagedTask;
import ru.telvevan.portableclient.IPlatformSessionSupport;

public final class SonarView extends GLSurfaceView implements IPlatformSessionSupport, SeekBar.OnSeekBarChangeListener {

    private static final String tag = SonarView.class.getSimpleName();

    /**
     * Shared by the renderer callbacks and ContextTask, all of which run on the GL thread.
     */
    private final EGLContextHolder contextHolder = new EGLContextHolder();

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    /**
     * Set once the scale detector consumes an event and cleared on up or cancel. While it is set,
     * scroll and tap detection is skipped.
     */
    private boolean touchScaling = false;

    private SessionHost activity = null;

    private SeekBar timeBar = null;
    /**
     * Latest maximum time position read from the session. It is written together with the SeekBar
     * range.
     */
    private long maxTimePosition = 0;

    private final class SonarRenderer implements GLSurfaceView.Renderer {

        @Override
        public void onDrawFrame(GL10 gl) {

            ClientSession session = activity.getSession();
            // The context is captured before each frame so that later queued tasks can
            // re-establish it.
            contextHolder.captureCurrentContext();
            session.renderFrame(System.currentTimeMillis());

        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            ClientSession session = activity.getSession();
            contextHolder.captureCurrentContext();
            session.renderSizeChanged(width, height);
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {

            // On a new surface, the objects tied to the previous context are dropped first. The
            // session is told its old surface is gone and the held context is released, and only
            // then is the new current context captured.
            ClientSession session = activity.getSession();
            session.renderSurfaceDestroyed();
            contextHolder.releaseContext();
            contextHolder.captureCurrentContext();

            session.renderSurfaceCreated(SonarView.this);

            // notifyAuxiliaryStatusChanged touches views such as the SeekBar, so it is posted to
            // the UI thread instead of running on the GL thread.
            post(new Runnable() {
                @Override
                public void run() {
                    notifyAuxiliaryStatusChanged();
                }
            });
        }

    }

    private final class GestureHandler extends GestureDetector.SimpleOnGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

        /**
         * Event times in milliseconds, used by onSingleTapUp to detect double taps by hand.
         */
        long lastSingleTapTime = 0;
        long lastDoubleTapTime = 0;

        private void handleDoubleTap() {
            Log.i(tag, "DoubleTap");

            // Skip the toggle while either activity shows its settings
            if (ClientSessionActivity.settingsOpen || DepthMapActivity.settingsVisible) {
                return;
            }

            // Toggle setting 9 between 0 and 1
            NativeSettings storage = activity.getSession().getSettingStorage();
            // 0 becomes 1, and any other value becomes 0.
            storage.setValue(9, storage.getValue(9) == 0.0f ? 1.0f : 0.0f);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            activity.getSession().continueScaleGesture(detector.getFocusX(), detector.getFocusY(), detector.getCurrentSpanX(), detector.getCurrentSpanY());
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // The session's answer decides whether the detector goes on to call onScale and
            // onScaleEnd for this gesture.
            return activity.getSession().startScaleGesture(detector.getFocusX(), detector.getFocusY(), detector.getCurrentSpanX(), detector.getCurrentSpanY());
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            activity.getSession().endScaleGesture(detector.getFocusX(), detector.getFocusY(), detector.getCurrentSpanX(), detector.getCurrentSpanY());
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.i(tag, "Position: " + distanceX + ", " + distanceY);
            activity.getSession().handleScrollGesture(distanceX, distanceY);
            if (activity.getSession() != null) {
               long timePosition = activity.getSession().currentTimePosition();
               // The SeekBar holds the offset from the session's minimum. For example, a minimum
               // of 1000 and a current position of 1750 gives progress 750.
               timeBar.setProgress((int) (timePosition - activity.getSession().minimumTimePosition()));
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.i(tag, "onSingleTap");

            // A second tap counts only if it comes within 500 ms of the last single tap and not
            // within 500 ms of the last double tap. For example, taps at 0 and 300 give a double
            // tap, but a third tap at 400 is handled as a single tap because 400 - 300 < 500.
            if (e.getEventTime() - lastSingleTapTime < 500 && e.getEventTime() - lastDoubleTapTime >= 500) {
                // This is the second tap of a double-tap
                lastDoubleTapTime = e.getEventTime();
                handleDoubleTap();
            }
            else {
                // Can be the first tap of a double-tap
                lastSingleTapTime = e.getEventTime();
                activity.getSession().handleTapGesture(e.getX(), e.getY());
            }

            // The base listener returns false here.
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // The focal point is the mean of all pointer positions. For example, pointers at
            // (100,200) and (300,400) give (200,300).
            float x = 0.0f, y = 0.0f;
            int pointerNum = e.getPointerCount();

            for (int i = 0; i < pointerNum; i++) {
                x += e.getX(i) / pointerNum;
                y += e.getY(i) / pointerNum;
            }

            // When no scaling is active, this result becomes onTouchEvent's return for the down
            // event. A false return means the view gets no further events of that gesture.
            return activity.getSession().validateScrollFocalPoint(x, y);
        }
    }

    public SonarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {

        initGestureDetectors();

        // GLSurfaceView requires these EGL settings before setRenderer. Preserving the context on
        // pause lets GL objects survive a pause where the device allows it.
        setEGLContextClientVersion(2);
        setPreserveEGLContextOnPause(true);

        // 8 bits each for red, green and blue, no alpha, no depth buffer, and an 8-bit stencil
        // buffer.
        setEGLConfigChooser(8, 8, 8, 0 ,0 ,8);

        setRenderer(new SonarRenderer());

    }

    @Override
    public void executeInRenderingContext(final IPackagedTask task) {
        // queueEvent runs the task on the GL thread, where ContextTask restores the EGL context
        // first.
        queueEvent(new ContextTask(task));
    }

    public void initGestureDetectors() {
        GestureHandler handler = new GestureHandler();

        this.scaleDetector = new ScaleGestureDetector(getContext(), handler);
        // Quick scale (double-tap then drag) exists only from API 19.
        if (Build.VERSION.SDK_INT >= 19) {
            this.scaleDetector.setQuickScaleEnabled(true);
        }
        this.gestureDetector = new GestureDetector(getContext(), handler);
        // Long press is off. With the double-tap listener removed, every tap reaches
        // onSingleTapUp, where double taps are detected.
        this.gestureDetector.setIsLongpressEnabled(false);
        this.gestureDetector.setOnDoubleTapListener(null);
    }

    public void attachTimeBar(SeekBar timeControlView) {
        // Throws ClassCastException if the hosting context does not implement SessionHost. The
        // render mode is chosen once, here.
        activity = (SessionHost) getContext();
        setRenderMode(activity.getSession().requiresContinuousUpdates() ? RENDERMODE_CONTINUOUSLY : RENDERMODE_WHEN_DIRTY);
        timeBar = timeControlView;
        // The range stays at this small value until notifyAuxiliaryStatusChanged reports a
        // positive minimum.
        timeBar.setMax(5);

        timeBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void notifyAuxiliaryStatusChanged() {

        activity.updateStatus();

        final ClientSession session = activity.getSession();
        long min = session.minimumTimePosition();
        long timeWindow = 0;

        // The range is set only when the minimum is positive. For example, a minimum of 1000 and a
        // maximum of 61000 give a maximum progress of 60000, cast to int.
        if (min > 0) {
            maxTimePosition = session.maximumTimePosition();
            timeWindow = maxTimePosition - min;
            timeBar.setMax((int) (timeWindow));
        }

    }

    @Override
    public void notifyTimePositionChanged(long timePositionMs) {
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        ClientSession session = activity.getSession();
        if (session != null) {
            // The session drops its surface resources before the held EGL context is released.
            session.renderSurfaceDestroyed();
        }
        contextHolder.releaseContext();
    }

    @Override
    public void onPause() {

        // The GL thread is paused before the session is suspended. onResume uses the reverse
        // order, so drawing restarts against a running session.
        super.onPause();

        activity.getSession().suspendSession();
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, int progress, boolean fromUser) {
        long startPosition = activity.getSession().minimumTimePosition();
        // This is the inverse of the mapping in onScroll. fromUser is not checked, so the
        // setProgress call in onScroll also ends up here and seeks both the host and the session.
        final long position = startPosition + progress;

        if (activity.getSession() != null) {
            activity.seekTo(position);
            activity.getSession().setCurrentTimePosition(position);
        }
    }

    @Override
    public void onResume() {
        activity.getSession().resumeSession();
        super.onResume();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        activity.onSonarTouched();

        // A consumed event counts as scaling only if a scale was in progress before or after the
        // detector saw it. Otherwise the event falls through to scroll and tap handling.
        boolean scaleInProgress = this.scaleDetector.isInProgress();
        boolean scaleConsumed = this.scaleDetector.onTouchEvent(event);
        boolean isScaling = this.scaleDetector.isInProgress();

        if (scaleConsumed && (scaleInProgress || isScaling)) {
            // Scaling event consumed without any further processing
            scaleConsumed = true;
        }
        else {
            scaleConsumed = false;
        }

        // Record scaling sessions to avoid scroll events during scaling
        if (scaleConsumed) {
            this.touchScaling = true;
        }

        // Reset the touch scaling state if we got an ACTION_UP or ACTION_CANCEL
        if (event.getAction() == MotionEvent.ACTION_UP ||
                event.getAction() == MotionEvent.ACTION_CANCEL) {
            this.touchScaling = false;
        }

        // Try scrolling or tapping if scaling didn't consume anything
        return (scaleConsumed || this.touchScaling ||
                this.gestureDetector.onTouchEvent(event));

    }

    /**
     * Runs on the GL thread through queueEvent. The shared holder captures the current context and
     * re-establishes its last one before the packaged task runs.
     */
    private class ContextTask implements Runnable {

        private final IPackagedTask task;

        ContextTask(IPackagedTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            SonarView.this.contextHolder.captureCurrentContext();
            SonarView.this.contextHolder.establishLastContext();
            task.run();
        }
    }
}
