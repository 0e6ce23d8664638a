/*
 * Puts a small draggable control bar over other apps and routes its button clicks to
 * PhoneSourceService. Each onStartCommand inflates the layout, wires the buttons, places the bar
 * with WindowManager and attaches a touch handler. That handler moves the bar on drag and slides
 * the button row open or shut on tap. Bound clients get the instance through LocalBinder; when the
 * last one unbinds, the service stops and onDestroy removes the overlay. The windowManager and
 * controlsLayout fields tie the add in onStartCommand to the removal in onDestroy.
 */
package com.selvaro.droidusbsource;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * Service that shows a draggable overlay control bar. Tapping the bar slides its buttons open or
 * shut. Each button click sends its own action (stop, pause or resume) to PhoneSourceService.
 */
public class FloatingControlService extends Service implements View.OnClickListener {

    /** interface for clients that bind */
    public IBinder mBinder;

    /**
     * Root view added to the window; controlsView is the inner button row whose width is animated.
     */
    public LinearLayout controlsLayout;
    public WindowManager windowManager;
    public ImageButton btnPause,btnResume;
    public View controlsView;

    @Override
    public void onClick(View v) {
        // The view id selects the action.
        String action = v.getId() == R.id.stop ? "stoprecording" : v.getId() == R.id.pause ? "pauserecording" : "resumerecording";
        // Any view id other than stop or pause maps to resume. The action string gets a fixed
        // prefix and is delivered to PhoneSourceService through startService.
        Intent intent = new Intent(this,PhoneSourceService.class);
        intent.setAction("com.orpheusdroid.screenrecorder.services.action." + action);
        startService(intent);
    }

    /**
     * Gives in-process bound clients a direct reference to this service.
     */
    public class LocalBinder extends Binder {
        public FloatingControlService getService() {
            return FloatingControlService.this;
        }
    }

    public FloatingControlService() {
        mBinder = new LocalBinder();
    }

    /** The service is starting, due to a call to startService() */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each call inflates a fresh layout and adds it as a new overlay, overwriting the view
        // fields.
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        controlsLayout = (LinearLayout) layoutInflater.inflate(R.layout.layout_floating_controls, null);
        controlsView = controlsLayout.findViewById(R.id.controls);
        ImageButton btnStop = controlsView.findViewById(R.id.stop);
        btnPause = controlsView.findViewById(R.id.pause);
        btnResume = controlsView.findViewById(R.id.resume);
        btnResume.setEnabled(false);
        btnStop.setOnClickListener(this);
        PreferenceManager.getDefaultSharedPreferences(this);

        // Pause and resume are offered only on API 24 (N) and above. On older versions the buttons
        // and their dividers are hidden and get no listeners, so only stop works.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            btnPause.setVisibility(View.GONE);
            btnResume.setVisibility(View.GONE);
            controlsView.findViewById(R.id.divider1).setVisibility(View.GONE);
            controlsView.findViewById(R.id.divider2).setVisibility(View.GONE);
        } else {
            btnPause.setOnClickListener(this);
            btnResume.setOnClickListener(this);
        }

        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        // A height of 50 units is scaled by horizontal dpi over 160; for example, an xdpi of 320
        // gives 100 px.
        float dpHeight = 50 * (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT); //setting the height of the controls
        final WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT
                , Math.round(dpHeight), WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // TYPE_APPLICATION_OVERLAY exists only from API 26 (O), so older versions fall back to
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            windowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // Gravity TOP|START makes x and y offsets from the top-left corner, so the bar starts 100
        // px down, and dragging changes these same fields.
        windowParams.gravity = Gravity.TOP | Gravity.START;
        windowParams.x = 0;
        windowParams.y = 100;

        windowManager.addView(controlsLayout, windowParams);

        try {
            controlsLayout.setOnTouchListener(new View.OnTouchListener() {
                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;
                // Set once the pointer strays more than 10 px on either axis from the press point;
                // the release is then treated as a drag, not a tap.
                private boolean moved = false;
                WindowManager.LayoutParams params = windowParams;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            moved = false;
                            initialX = params.x;
                            initialY = params.y;
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();
                            break;
                        case MotionEvent.ACTION_UP:
                            if (!moved) {
                                if (controlsView.getVisibility() == View.INVISIBLE) {
                                    controlsView.setVisibility(View.VISIBLE);
                                    // Measure the view at registering its width value during this layout pass
                                    controlsView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                                            , View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                                    // Expands from width 0 to the width just measured for the
                                    // row's content.
                                    ValueAnimator slideAnimator = animateWidth(0, controlsView.getMeasuredWidth());
                                    slideAnimator.start();
                                } else {
                                    // Collapses from the current width to 0. The row becomes
                                    // INVISIBLE only when the animation ends, so the next tap sees
                                    // INVISIBLE and expands it again.
                                    ValueAnimator slideAnimator = animateWidth(controlsView.getWidth(), 0);
                                    slideAnimator.addListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            controlsView.setVisibility(View.INVISIBLE);
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {

                                        }
                                    });
                                    slideAnimator.start();
                                }
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Offsets are measured from the press point in raw screen coordinates.
                            // Example: press at rawX 200 and move to 215 gives an offset of 15,
                            // which marks a drag and sets x to initialX+15.
                            int currentPositionX = (int) (event.getRawX() - initialTouchX);
                            int currentPositionY = (int) (event.getRawY() - initialTouchY);
                            params.x = initialX + currentPositionX;
                            params.y = initialY + currentPositionY;

                            if (Math.abs(currentPositionX) > 10 || Math.abs(currentPositionY) > 10) moved = true;
                            //Changes the position of the control bar on moving
                            windowManager.updateViewLayout(controlsLayout, params);
                            break;
                    }
                    return false;
                }
            });
        } catch (Exception e) {
            //nothimg to do
        }

        // START_STICKY asks the system to recreate the service after it is killed; the intent
        // argument is not read here.
        return START_STICKY;
    }
    /**
     * Returns the animator unstarted, so callers can add listeners first. Each frame writes the
     * animated value into controlsView's layout width.
     */
    public final ValueAnimator animateWidth(int start, int end) {
        ValueAnimator slideAnimator = ValueAnimator.ofInt(start, end);

        slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = controlsView.getLayoutParams();
                layoutParams.width = value;
                controlsView.setLayoutParams(layoutParams);
            }
        });

        return slideAnimator;
    }

    /** A client is binding to the service with bindService() */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d("SCREENRECORDER_LOG","Binding successful!");
        return mBinder;
    }

    /** Called when all clients have unbound with unbindService() */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("SCREENRECORDER_LOG","Unbinding and stopping service");
        // Stops the service when the last client unbinds, which leads to onDestroy and removal of
        // the overlay.
        stopSelf();
        return super.onUnbind(intent);
    }

    /** Called when The service is no longer used and is being destroyed */
    @Override
    public void onDestroy() {
        // controlsLayout stays null when the service was only bound and never started, so there is
        // no overlay to remove.
        if(controlsLayout != null){
            windowManager.removeView(controlsLayout);
        }
        super.onDestroy();
    }
}
