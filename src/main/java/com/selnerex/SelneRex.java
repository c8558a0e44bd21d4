/*
 * Drives a native map engine from a dedicated render thread and feeds it touch gestures and device
 * location. Public setters store each value in a field and queue the matching native call through
 * doAtRender, which runs it on the render thread. Each time the surface is created, a new
 * RenderThread builds a native handle and replays those fields, so objects, style, center and zoom
 * survive losing the surface. On exit the thread saves the engine's center and zoom back into the
 * fields before destroying the handle. Location updates move the user-marker images and, when
 * following is on, the map center.
 */
package com.selnerex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The suppression covers onTouchEvent below, which takes every event for the gesture detectors
 * without calling performClick.
 */
@SuppressLint("ClickableViewAccessibility")
public class SelneRex extends SurfaceView implements SurfaceHolder.Callback, LocationListener {

    private static final String TAG = SelneRex.class.getSimpleName();
    
    /**
     * These enums reach native code as ordinals, so reordering constants changes what the engine
     * receives.
     */
    public static enum GLUnits{SI, Miles, NM};
    public static enum GLAlignment{Left, Center, Right};
    public static enum GLMapAttibutionPosition{TopLeft, TopCenter, TopRight, BottomLeft, BottomCenter, BottomRight, Hidden};
    
    /**
     * The render loop compares ordinal() with the native state code and maps 0 to NoData and 2 to
     * Loaded, so this order must stay NoData, Unknown, Loaded.
     */
    public static enum GLMapTileState {NoData, Unknown, Loaded};

    /**
     * Turns pan, fling and a quick second tap of a double tap into map calls, which are all queued
     * onto the render thread.
     */
    private class SimpleGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Time of the second tap's ACTION_DOWN, or -1 once that tap has moved too far to count as
         * a zoom tap.
         */
        long actionDownTime;
        float downX, downY;
        /**
         * Milliseconds allowed between the second tap's down and up for it to zoom.
         */
        static final int MAX_DURATION = 100;

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        /**
         * Receives the down, move and up events of the second tap. Example: down at (100,100), up
         * 80 ms later with no move past 5 pixels, zooms in by one step around the tap point
         * divided by screenScale. A move of 6 pixels sets actionDownTime to -1, so now minus -1 is
         * far above 100 and the up does nothing.
         */
        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {            
            if (e.getAction() == MotionEvent.ACTION_UP) {
                if (System.currentTimeMillis() - actionDownTime <= MAX_DURATION) {
                    // Zoom delta 1 is applied around the tap point in scaled units, animated.
                    changeMapZoom(1.f, new PointD(e.getX() / screenScale, e.getY() / screenScale),true);
                    return true;
                }
            } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
                if (Math.abs(downX - e.getX()) > 5 || Math.abs(downY - e.getY()) > 5)
                    actionDownTime = -1;
            } else if (e.getAction() == MotionEvent.ACTION_DOWN) {
                downX = e.getX();
                downY = e.getY();
                actionDownTime = System.currentTimeMillis();
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Android gives distanceX/Y as the previous position minus the current one, so a
            // finger moving left gives a positive x. The value is passed as raw pixels and
            // RenderThread.scrollMap converts it.
            moveMap(new PointD(distanceX, distanceY), false);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
          // Velocity in pixels per second is negated and divided by 100. Example: a fling at 1500
          // px/s to the right gives a delta of -15 on x.
          startDecelerate(new PointD(-velocityX / 100.0, -velocityY / 100.0));
          return true;
        }

    }

    /**
     * Milliseconds the render loop waits between frames. It also bounds how long setExitAndWait
     * sleeps per check.
     */
    private long updateTime = 33; // ~30 fps
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    /**
     * Written by the render thread and read by getCenterTileState from any thread.
     */
    private GLMapTileState centerTileState = GLMapTileState.Unknown;
    private Runnable centerTileStateChangedCallback;
    private Runnable mapDidMoveCallback;

    /**
     * Passes pinch scale factors to scaleMap around the pinch focus, converted to scaled units.
     */
    private class ZoomGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // getScaleFactor is the ratio since the last event, e.g. 1.05 for a small spread, so
            // native scaling multiplies instead of adding.
            scaleMap(detector.getScaleFactor(), new PointD(detector.getFocusX() / screenScale, detector.getFocusY() / screenScale), false);
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning true lets the detector go on sending onScale for this gesture.
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }

    /**
     * Owns the native handle for one surface lifetime. Other threads hand it work through
     * drawQueue, and it holds its own monitor while running that work and while sleeping.
     */
    private class RenderThread extends Thread {

        /**
         * Native handle from init(); every native call on this thread passes it.
         */
        private long privateData = 0;
        public AtomicBoolean running = new AtomicBoolean(false);
        public AtomicBoolean exit = new AtomicBoolean(false);
        /**
         * Runnables from other threads, guarded by this thread's monitor and run at the start of
         * the next frame.
         */
        private List<Runnable> drawQueue = new ArrayList<Runnable>();

        @Override
        public void run() {

            // getId is only known after start, so the name is set here in run.
            setName("RenderThread " + getId());

            long prevDrawTime = System.nanoTime();
            running.set(true);
            // The order matters: every native call below needs this handle. The steps that follow
            // replay state kept in SelneRex fields, so a surface recreated after surfaceDestroyed
            // shows the same map.
            privateData = init();
            _setLanguages(privateData, GLMapManager.langs);
            if (assetManager != null && stylePath != null)
                _loadStyle(privateData, assetManager, stylePath);
            
            // A null center means nothing was stored yet, so the view starts at the internal point
            // for geo coordinate (0,0).
            if (mapCenter == null)
                mapCenter = convertGeoToInternal(new PointD());
                
            _setMapCenter(privateData, mapCenter, false);
           
            // NaN marks a zoom that was never set or saved, so the engine keeps its own default.
            if (!Double.isNaN(mapZoom))
                _setMapZoom(privateData, mapZoom ,false);            

            for (GLMapVectorObject obj : vectorObjects)
                _addVectorObjectWithStyle(privateData, obj, obj.style);

            // Text from all re-added vector objects is committed once, after the loop.
            _commitText(privateData);
            
            for (GLMapImage obj : images)
                _addImage(privateData, obj);

            for (GLMapImageGroup obj : imageGroups)
                _addImageGroup(privateData, obj);
            
            _setScaleHintVisible(privateData, scaleHintVisible);
            if (scaleHintUnits != null)
                _setScaleHintStyle(privateData, scaleHintUnits.ordinal(), scaleHintAlignment.ordinal(),scaleHintPosition, scaleHintWidth);
            
            if (attributionPosition != null)
                _setAttributionPosition(privateData, attributionPosition.ordinal());
                
            if (rasterTileSource != null)
                setRasterTileSource(privateData, rasterTileSource.data);

            // Each frame runs queued work, then native queued work, then draws, then checks the
            // center tile state and sleeps.
            while (!exit.get()) {
                synchronized (this) {
                    for (Runnable r : drawQueue)
                        r.run();
                    drawQueue.clear();
                }

                // Runs the engine's own pending work on this thread before drawing.
                invokeMainQueue(privateData);

                long time = System.nanoTime();
                // Elapsed time in seconds since the last frame. Example: 33,000,000 ns gives
                // 0.033. The boolean result of draw is not used.
                draw(privateData, (time - prevDrawTime) / 1000000000.0);
                prevDrawTime = time;

                synchronized (this) {
                    // A null position asks for the state that is stored as the center tile state.
                    // The mapping below turns native codes 0/1/2 into the enum.
                    int newCenterTileState = tileStateAtPosition(privateData, null);
                    // Only a change fires the callback. Example: state Unknown (ordinal 1) and
                    // native result 2 becomes Loaded and runs the callback once, on this thread,
                    // while the monitor is held.
                    if (centerTileState.ordinal() != newCenterTileState) {
                        if (newCenterTileState == 0)
                            centerTileState = GLMapTileState.NoData;
                        else if (newCenterTileState == 2)
                            centerTileState = GLMapTileState.Loaded;
                        else
                            centerTileState = GLMapTileState.Unknown;
                        if (centerTileStateChangedCallback != null)
                            centerTileStateChangedCallback.run();
                    }
                    try {
                        // wait gives up the monitor, so other threads can queue work during the
                        // sleep, and notifyAll from setExitAndWait ends it early.
                        wait(updateTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Work queued just before exit still runs against the live handle before it is
            // destroyed.
            synchronized (this) {
                for (Runnable r : drawQueue)
                    r.run();
                drawQueue.clear();
                invokeMainQueue(privateData);
            }
            
            // Center and zoom are saved from the engine into the outer fields, so the next
            // RenderThread restores the view the user left. This runs before destroy because both
            // reads need the handle.
            mapCenter = new PointD();
            getMapCenter(mapCenter);
            mapZoom = getMapZoom();
            
            SelneRex.this.destroy(privateData);
            running.set(false);
        }

        /**
         * Works on this thread only, since it reads and writes the engine directly. The display
         * delta becomes internal units and is added to the current center.
         */
        void scrollMap(PointD delta, boolean animated) {
            _convertDisplayDeltaToInternal(privateData, delta);
            PointD tmpPoint = new PointD();
            _getMapCenter(privateData, tmpPoint);
            tmpPoint.x += delta.x;
            tmpPoint.y += delta.y;
            _setMapCenter(privateData, tmpPoint, animated);
        }

        /**
         * Converts the pixel velocity to internal units in place, then hands it to the engine's
         * deceleration.
         */
        void decelerate(PointD delta) {
            _convertDisplayDeltaToInternal(privateData, delta);
            _startDecelerate(privateData, delta);
        }

        /**
         * Called from another thread and blocks until run has finished. wait releases the monitor,
         * so run can enter its final synchronized block, drain the queue and clear running.
         */
        public void setExitAndWait() {
            synchronized (this) {
                exit.set(true);
                notifyAll();
                while (running.get()) {
                    try {
                        wait(updateTime);
                    } catch (InterruptedException ex) {
                        // The interrupt flag is restored and the loop continues, so the call still
                        // returns only after the thread has stopped.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }

        /**
         * On the render thread the work runs at once. From any other thread it waits for the next
         * frame.
         */
        public void runRunnable(Runnable r) {
            if (Thread.currentThread() == renderThread)
                r.run();
            else {
                synchronized (this) {
                    drawQueue.add(r);
                }
            }
        }
    }

    /**
     * Replaced in surfaceCreated and set to null in stopRenderThread. While it is null, doAtRender
     * drops work instead of queuing it.
     */
    private RenderThread renderThread;
    public ImageManager imageManager;
    private GLMapImage userMovementImage = null;
    private GLMapImage userLocationImage = null;
    private float screenScale;
    /**
     * Work queued before any render thread exists. The first surfaceChanged runs it right after
     * the native resize.
     */
    private List<Runnable> startQueue = new ArrayList<Runnable>();
    private AssetManager assetManager;
    private String stylePath;
    /**
     * Last center set by the caller, or saved when the render thread exited. It is replayed on the
     * next start.
     */
    private PointD mapCenter;
    private GLMapRasterTileSource rasterTileSource = null;
    /**
     * NaN means no zoom to restore.
     */
    private double mapZoom = Double.NaN;

    /**
     * These lists hold everything added to the map, so a new render thread can re-add it to a
     * fresh native handle.
     */
    private List<GLMapVectorObject> vectorObjects = new ArrayList<GLMapVectorObject>();
    private List<GLMapImage> images = new ArrayList<GLMapImage>();
    private List<GLMapImageGroup> imageGroups = new ArrayList<GLMapImageGroup>();
    
    private boolean scaleHintVisible = true;
    private GLUnits scaleHintUnits;
    private GLAlignment scaleHintAlignment;
    private PointD scaleHintPosition;
    private double scaleHintWidth;
    
    /**
     * Null means no updates are registered. "none" means both providers were off at the last
     * check. Otherwise it holds the provider registered for one-second updates.
     */
    private String currentLocationProvider = null;

    private boolean isLocationShowEnabled = false;
    private boolean isFollowLocationEnabled = false;
    private Location userLocation;
    private GLMapAttibutionPosition attributionPosition;
    
    /**
     * The context must be an Activity, since it is cast to read display metrics. In the layout
     * editor the constructor returns early, so no native or window call is made.
     */
    public SelneRex(Context context, AttributeSet attrs) throws IOException {
        super(context, attrs);
        if (isInEditMode())
            return;
        initView();
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Density is rounded to the nearest half. Example: scaledDensity 1.3 gives round(2.6) = 3,
        // so the scale is 1.5. Touch points are divided by this value, and it is passed to native
        // resize.
        screenScale = Math.round(metrics.scaledDensity * 2) / 2.f; // Round to value 1, 1.5, 2;
        Log.w(TAG, String.format("Density %f (dpi=%d, scale=%f)", metrics.density, metrics.densityDpi, metrics.scaledDensity));
        imageManager = new ImageManager(context.getAssets(), screenScale);
        
        gestureDetector = new GestureDetector(context, new SimpleGestureListener());
        scaleDetector = new ScaleGestureDetector(context, new ZoomGestureListener());
    }

    /**
     * Registers this view for surface callbacks and asks for a 16-bit RGB_565 surface.
     */
    private void initView() {
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        holder.setFormat(PixelFormat.RGB_565);
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, int format, final int width, final int height) {
        // The resize is queued, so it runs on the render thread before the next draw. startQueue
        // is drained after it, so early work runs against a sized surface.
        doAtRender(new Runnable() {
            public void run() {
                resize(renderThread.privateData, holder.getSurface(), width, height, screenScale);
                for (Runnable r : startQueue)
                    r.run();
                startQueue.clear();
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Each new surface gets a new thread and therefore a new native handle, which replays the
        // stored state in run.
        renderThread = new RenderThread();
        renderThread.start();
        // stopRenderThread removed the location listener, so this registers it again when showing
        // was on.
        setShowsUserLocation(isLocationShowEnabled);
    }

    /**
     * Location updates stop first, then this call blocks until the render thread has saved state
     * and destroyed its handle.
     */
    private void stopRenderThread() {
        if (renderThread != null) {
            stopLocationUpdates();
            renderThread.setExitAndWait();
            renderThread = null;
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopRenderThread();
    }

    /**
     * Each event goes to both detectors, and returning true keeps the rest of the gesture coming
     * to this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    public void setCenterTileStateChangedCallback(Runnable callback) {
        centerTileStateChangedCallback = callback;
    }

    public GLMapTileState getCenterTileState() {
        return centerTileState;
    }

    /**
     * The conversion runs on the calling thread, with the value changed in place and returned. A
     * render thread must exist, or renderThread.privateData throws NullPointerException.
     */
    public PointD convertDisplayDeltaToInternal(PointD val) {
        _convertDisplayDeltaToInternal(renderThread.privateData, val);
        return val;
    }

    public PointD convertDisplayToInternal(PointD val) {
        _convertDisplayToInternal(renderThread.privateData, val);
        return val;
    }

    public PointD convertInternalToDisplay(PointD val) {
        _convertInternalToDisplay(renderThread.privateData, val);
        return val;
    }

    /**
     * Needed with a style path for loadStyle and for the style replay at thread start, which skips
     * the style while either is null.
     */
    public void setAssetManager(AssetManager am) {
        assetManager = am;
    }

    /**
     * With no render thread the work is dropped. The field values stored by the callers still
     * reach the next thread through its replay.
     */
    private void doAtRender(Runnable r) {
        if (renderThread != null)
            renderThread.runRunnable(r);
    }

    /**
     * Unlike doAtRender, the work is kept when no thread exists, and it always waits for a frame,
     * even when called on the render thread.
     */
    public void doWhenSurfaceCreated(Runnable r) {
        if (renderThread != null)
            synchronized (renderThread) {
                renderThread.drawQueue.add(r);
            }
        else
            startQueue.add(r);
    }

    /**
     * The path is kept, so a later render thread loads the same style again.
     */
    public void loadStyle(String path) {
        stylePath = path;
        doAtRender(new Runnable() {
            @Override
            public void run() {
                _loadStyle(renderThread.privateData, assetManager, stylePath);
            }
        });
    }

    /**
     * A null bitmap leaves that marker unchanged. A new marker is added hidden and centered on its
     * bitmap; it takes over the old marker's position and visibility before the old one is
     * removed.
     */
    public void setUserLocationImages(Bitmap locationImage, Bitmap movementImage) {
        if (locationImage != null) {
            GLMapImage newImage = displayImage(locationImage);
            newImage.setHidden(true);
            // Integer division halves the size. Example: a 33x40 bitmap gets offset (16,20).
            newImage.setOffset(new PointD(locationImage.getWidth() / 2, locationImage.getHeight() / 2));
            if (userLocationImage != null){
                newImage.setPosition(userLocationImage.position);
                newImage.setHidden(userLocationImage.hidden);
                removeImage(userLocationImage);
            }
            userLocationImage = newImage;
        }
        
        if (movementImage != null) {
            GLMapImage newImage = displayImage(movementImage);
            newImage.setHidden(true);
            newImage.setOffset(new PointD(movementImage.getWidth() / 2, movementImage.getHeight() / 2));
            // Only the movement marker turns with map rotation.
            newImage.setRotatesWithMap(true);
            if (userMovementImage != null){
                newImage.setPosition(userMovementImage.position);
                newImage.setHidden(userMovementImage.hidden);
                removeImage(userMovementImage);
            }
            userMovementImage = newImage;
        }
    }

    /**
     * True starts or refreshes provider registration. False stops updates, forgets the location
     * and hides both markers.
     */
    public void setShowsUserLocation(boolean val) {
        isLocationShowEnabled = val;

        if (val)
            updateLocationProvider();
        else {
            stopLocationUpdates();
            userLocation = null;
            if (userLocationImage != null)
                userLocationImage.setHidden(true);
            if (userMovementImage != null)
                userMovementImage.setHidden(true);
        };
    }

    public Location getUserLocation() {
        return userLocation;
    }
    
    /**
     * Picks a provider and registers for updates, at most one at the one-second rate. Provider
     * changes call it again after 100 ms through the listener callbacks below.
     */
    private void updateLocationProvider() {
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;
        boolean networkEnabled = false;
        
        try {
            // A failed check leaves the provider counted as disabled.
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e){};

        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e){};

        // Keeps the current registration while it is still valid. "none" stays only while both
        // providers are off.
        if (currentLocationProvider != null)
        {
            if (currentLocationProvider.equals("none") && !gpsEnabled && !networkEnabled)
                return;
            
            if (currentLocationProvider.equals(LocationManager.GPS_PROVIDER) && gpsEnabled)
                return;
            
            if (currentLocationProvider.equals(LocationManager.NETWORK_PROVIDER) && networkEnabled)
                return;
            
            currentLocationProvider = null;
        }
        
        // Seeds the markers from the best last known fix before any new update arrives.
        userLocation = getBestLocation();        
        if (userLocation != null)
            this.onLocationChanged(userLocation);
        
        
        try {
            // If not enabled, request for updates when gps will enabled.
            if (gpsEnabled){
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
                currentLocationProvider = LocationManager.GPS_PROVIDER;
            } else {
                // GPS is still registered at a five-minute interval while disabled.
                // currentLocationProvider stays null, so the network provider is tried next.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 300000, 0, this);
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage());
        }
        
        // Example: GPS off and network on give a slow GPS registration, a one-second network
        // registration, and "network" as the current provider.
        if (currentLocationProvider == null)
        {
            try {
                // If not enabled, request for updates when network will enabled.
                if (networkEnabled){
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this);
                    currentLocationProvider = LocationManager.NETWORK_PROVIDER;
                } else {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 300000, 0, this);
                }
            } catch (Exception ex) {
                Log.e(TAG, ex.getLocalizedMessage());
            }
        }
        
        // Both off gives "none". A later provider change reruns this and skips the early return,
        // because a provider is now enabled.
        if (currentLocationProvider == null)
            currentLocationProvider = "none";
    }
    
    private void stopLocationUpdates()
    {
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            locationManager.removeUpdates(this);
        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage());
        }        
        // No provider is registered now, so the next updateLocationProvider registers again.
        currentLocationProvider = null;
    }
    
    /**
     * The first non-null last known fix is taken. After that, a fix replaces it only when it is at
     * least as new and strictly more accurate. Example: A at time 100 with accuracy 20, then B at
     * 200 with accuracy 10, picks B; C at 300 with accuracy 50 is ignored. Returns null when no
     * provider has a fix.
     */
    private Location getBestLocation() {
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        Location bestResult = null;
        float bestAccuracy = Float.MAX_VALUE;
        long bestTime = Long.MAX_VALUE;
        List<String> matchingProviders = locationManager.getAllProviders();
        for (String provider : matchingProviders) {
            Location location = null;
            try {
            location = locationManager.getLastKnownLocation(provider);
            } catch (Exception ex) {
                Log.e(TAG, ex.getLocalizedMessage());
            }
            if (location != null) {
                float accuracy = location.getAccuracy();
                long time = location.getTime();

                if ((time >= bestTime) && (accuracy < bestAccuracy)) {
                    bestResult = location;
                    bestAccuracy = accuracy;
                    bestTime = time;
                } else if ((time < bestTime) && (bestAccuracy == Float.MAX_VALUE)) {
                    bestResult = location;
                    bestTime = time;
                    bestAccuracy = accuracy;
                }
            }
        }

        return bestResult;
    }

    /**
     * Turning following on recenters at once on the best last known fix, if there is one.
     */
    public void setEnableFollowLocation(boolean val) {
        isFollowLocationEnabled = val;
        if (isFollowLocationEnabled) {
            Location bestResult = getBestLocation();
            if (bestResult != null)
                onLocationChanged(bestResult);
        }
    }

    public boolean isFollowLocationEnabled() {
        return isFollowLocationEnabled;
    }

    /**
     * Stores the fix, recenters with animation when following, and shows exactly one marker when
     * both exist.
     */
    @Override
    public void onLocationChanged(Location location) {
        userLocation = location;
        // Geo points go in as x = longitude, y = latitude.
        PointD point = convertGeoToInternal(new PointD(userLocation.getLongitude(), userLocation.getLatitude()));
        if (isFollowLocationEnabled) {
            setMapCenter(point, true);
        }
        float userBearing = 0.f;
        if (userLocation.hasBearing())
            userBearing = userLocation.getBearing();
        
        // A bearing of exactly 0 is handled like no bearing: the location marker is preferred, and
        // the movement marker is the fallback at angle 45.
        if (userBearing == 0)
        {
            if (userLocationImage != null) {
                userLocationImage.setHidden(false);
                userLocationImage.setPosition(point);                
                if (userMovementImage != null) {
                    userMovementImage.setHidden(true);
                }
            }
            else if (userMovementImage != null) {
                userMovementImage.setHidden(false);
                userMovementImage.setPosition(point);
                // Here userBearing is 0, so the angle is 45.
                userMovementImage.setAngle(45 - userBearing);
            }                    
        } else {
            if (userMovementImage != null) {
                userMovementImage.setHidden(false);
                userMovementImage.setPosition(point);
                // Example: bearing 90 gives angle -45, and bearing 10 gives 35.
                userMovementImage.setAngle(45 - userBearing);
                if (userLocationImage != null)
                    userLocationImage.setHidden(true);
            }
            else if (userLocationImage != null) {
                userLocationImage.setHidden(false);
                userLocationImage.setPosition(point);
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // The recheck is posted to this view's message queue 100 ms later rather than run inside
        // the listener callback. All three provider callbacks do the same.
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateLocationProvider();
            }    
        }, 100);
    }

    @Override
    public void onProviderEnabled(String provider) {
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateLocationProvider();
            }    
        }, 100);
    }

    @Override
    public void onProviderDisabled(String provider) {
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateLocationProvider();
            }    
        }, 100);
    }

    /**
     * Null clears the source by passing handle 0. The field is replayed on the next thread start
     * only when non-null.
     */
    public void setRasterTileSource(GLMapRasterTileSource tileSource) {
        rasterTileSource = tileSource;
        doAtRender(new Runnable() {
            @Override
            public void run() {
                setRasterTileSource(renderThread.privateData, rasterTileSource != null ? rasterTileSource.data : 0);
            }
        });
    }

    
    public GLMapRasterTileSource getRasterTileSource() {
        return rasterTileSource;
    }

    /**
     * Uses doWhenSurfaceCreated, so a capture asked for before any surface exists is kept and
     * issued once drawing starts. The native call runs on the render thread.
     */
    public void captureFrameWhenFinish(final ScreenCaptureRawCallback callback) {
        doWhenSurfaceCreated(new Runnable() {
            @Override
            public void run() {
                _captureFrameWhenFinish(renderThread.privateData, callback);
            }
        });
    }

    public void captureFrameWhenFinish(final ScreenCaptureCallback callback) {

        // Wraps the raw pixels in an ARGB_8888 Bitmap of width x height for callers that want a
        // Bitmap.
        class Callback implements ScreenCaptureRawCallback {

            @Override
            public void screenCaptured(int[] rgba, int width, int height) {
                Bitmap bmp = Bitmap.createBitmap(rgba, width, height, Bitmap.Config.ARGB_8888);
                callback.screenCaptured(bmp);
            }
        }

        captureFrameWhenFinish(new Callback());
    }

    /**
     * With no render thread, pt is returned unchanged, not filled from the stored mapCenter.
     */
    public PointD getMapCenter(PointD pt) {
       if (renderThread != null)
            _getMapCenter(renderThread.privateData, pt);
       return pt;
    }

    /**
     * The queued work reads the field when it runs, not the argument. Two calls before one frame
     * therefore both apply the later center.
     */
    public void setMapCenter(final PointD newCenter, final boolean animated) {
        mapCenter = newCenter;
        doAtRender(new Runnable() {
            @Override
            public void run() {
                _setMapCenter(renderThread.privateData, mapCenter, animated);
            }
        });
    }

    /**
     * NaN when no render thread exists, the same value that means "unset" for mapZoom.
     */
    public double getMapZoom() {
       if (renderThread != null)
            return _getMapZoom(renderThread.privateData);
       
       return Double.NaN;
    }

    /**
     * As with setMapCenter, the work reads the field when it runs, so the latest zoom wins.
     */
    public void setMapZoom(final double newZoom, final boolean animated) {
        mapZoom = newZoom;
        
        doAtRender(new Runnable() {
            @Override
            public void run() {
                _setMapZoom(renderThread.privateData, mapZoom, animated);
            }
        });
    }

    public void setScaleRulerVisible(final boolean visible) {
        scaleHintVisible = visible;
        doAtRender(new Runnable() {
            @Override
            public void run() {
                _setScaleHintVisible(renderThread.privateData, scaleHintVisible);
            }
        });
    }
    
    /**
     * units and alignment must be non-null, since their ordinals are taken on the render thread. A
     * later thread start reapplies the style only when units is non-null.
     */
    public void setScaleRulerStyle(final GLUnits units, GLAlignment alignment, final PointD pos, final double width) {
        scaleHintUnits = units;
        scaleHintAlignment = alignment;
        scaleHintPosition = pos;
        scaleHintWidth = width;        
        doAtRender(new Runnable() {
            @Override
            public void run() {
                _setScaleHintStyle(renderThread.privateData, scaleHintUnits.ordinal(), scaleHintAlignment.ordinal(), scaleHintPosition, scaleHintWidth);
            }
        });
    }
    
    /**
     * pos must be non-null, since its ordinal is read when the work runs.
     */
    public void setAttributionPosition(final GLMapAttibutionPosition pos) {
        attributionPosition = pos;
        doAtRender(new Runnable() {
            @Override
            public void run() {
                _setAttributionPosition(renderThread.privateData, attributionPosition.ordinal());
            }
        });        
    }
    
    /**
     * Adds delta to the zoom level around pnt. The double-tap handler passes 1.
     */
    public void changeMapZoom(final double delta, final PointD pnt, final boolean animated) {
        doAtRender(new Runnable() {
            @Override
            public void run() {
                _changeMapZoom(renderThread.privateData, delta, pnt, animated);
            }
        });
    }

    /**
     * Multiplies the scale by delta around pnt, as given by the pinch detector.
     */
    public void scaleMap(final double delta, final PointD pnt, final boolean animated) {
        doAtRender(new Runnable() {
            @Override
            public void run() {
                _scaleMap(renderThread.privateData, delta, pnt, animated);
            }
        });
    }

    /**
     * Only queued here, because scrollMap reads the current center and must run on the render
     * thread.
     */
    public void moveMap(final PointD delta, final boolean animated) {
        doAtRender(new Runnable() {
            @Override
            public void run() {
                renderThread.scrollMap(delta, animated);
            }
        });
    }

    public void startDecelerate(final PointD delta) {
        doAtRender(new Runnable() {
            @Override
            public void run() {
                renderThread.decelerate(delta);
            }
        });
    }

    /**
     * The group is recorded before the native add is queued, so it is also re-added on every later
     * thread start until removeImageGroup.
     */
    public GLMapImageGroup createImageGroup(final GLMapImageGroupCallback callback) {
        final GLMapImageGroup rv = new GLMapImageGroup(SelneRex.this, callback);
        imageGroups.add(rv);
        doAtRender(new Runnable() {
            @Override
            public void run() {
                _addImageGroup(renderThread.privateData, rv);
            }
        });
        return rv;
    }

    public void updateImageGroup(final GLMapImageGroup imageGroup) {
        doAtRender(new Runnable() {
            @Override
            public void run() {
                _updateImageGroup(renderThread.privateData, imageGroup);
            }
        });
    }

    public void removeImageGroup(final GLMapImageGroup imageGroup) {
        imageGroups.remove(imageGroup);
        doAtRender(new Runnable() {
            @Override
            public void run() {
                _removeImageGroup(renderThread.privateData, imageGroup);
            }
        });
    }

    /**
     * The image is recorded so each new render thread re-adds it, and the GLMapImage is returned
     * at once, before the native add has run.
     */
    public GLMapImage displayImage(final Bitmap bitmap) {
        final GLMapImage rv = new GLMapImage(SelneRex.this, bitmap);
        images.add(rv);
        doAtRender(new Runnable() {
            @Override
            public void run() {
                _addImage(renderThread.privateData, rv);
            }
        });
        return rv;
    }

    public void removeImage(final GLMapImage image) {
        images.remove(image);
        doAtRender(new Runnable() {
            @Override
            public void run() {
                _removeImage(renderThread.privateData, image);
            }
        });
    }

    /**
     * Package-private. It queues a native update of an image that is already added.
     */
    void updateImage(final GLMapImage val) {
        doAtRender(new Runnable() {
            @Override
            public void run() {
                _updateImage(renderThread.privateData, val);
            }
        });
    }

    /**
     * Runs on the calling thread against the current handle, so a render thread must exist.
     */
    public GLMapVectorStyle createStyle(String styleName) {
        return _createStyle(renderThread.privateData, styleName, false);
    }

    public GLMapVectorStyle createCascadeStyle(String styleName) {
        return _createStyle(renderThread.privateData, styleName, true);
    }

    /**
     * Only constructs the object. Nothing is added to the map until one of the add methods is
     * called.
     */
    public GLMapVectorObject createVectorObject() {
        return new GLMapVectorObject();
    }
    
    public native GLMapVectorObject[] createVectorObjectsFromGeoJSON(String jsonData);
    
    /**
     * All objects are recorded and styled before the native adds, which share a single _commitText
     * at the end.
     */
    public void addVectorObjectsWithStyle(final GLMapVectorObject[] objects, final GLMapVectorStyle style) {
        for (int i = 0; i < objects.length; i++) {
            vectorObjects.add(objects[i]);
            // The style is stored on the object so a later RenderThread start re-adds it with the
            // same style, also when no render thread runs now.
            objects[i].style = style;
        }
        
        doAtRender(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < objects.length; i++){
                    _addVectorObjectWithStyle(renderThread.privateData, objects[i], style);                    
                }

                _commitText(renderThread.privateData);
            }
        });
    }
    
    public void addVectorObjectWithStyle(final GLMapVectorObject object, final GLMapVectorStyle style) {
        vectorObjects.add(object);
        object.style = style;
        doAtRender(new Runnable() {
            @Override
            public void run() {
                _addVectorObjectWithStyle(renderThread.privateData, object, style);
                _commitText(renderThread.privateData);
            }
        });
    }

    /**
     * Removal from the list stops replay at the next start. The native removals are followed by
     * one text commit.
     */
    public void removeVectorObjects(final GLMapVectorObject[] objects) {
        for (int i = 0; i < objects.length; i++)
            vectorObjects.remove(objects[i]);

        doAtRender(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < objects.length; i++){
                    _removeVectorObject(renderThread.privateData, objects[i]);
                }
                _commitText(renderThread.privateData);
            }
        });
    }
    
    public void removeVectorObject(final GLMapVectorObject vectorObject) {
        vectorObjects.remove(vectorObject);
        doAtRender(new Runnable() {
            @Override
            public void run() {
                _removeVectorObject(renderThread.privateData, vectorObject);
                _commitText(renderThread.privateData);
            }
        });
    }

    public void reloadTiles() {
        doAtRender(new Runnable() {
            @Override
            public void run() {
                _reloadTiles(renderThread.privateData);
            }
        });
    }
    
    public void setMapDidMoveCallback(Runnable callback) {
        mapDidMoveCallback = callback;        
    }
    
    /**
     * Runs the callback on the thread that calls this method, and does nothing when none is set.
     */
    public void mapDidMove() {
        if (mapDidMoveCallback != null)
            mapDidMoveCallback.run();        
    }

    /**
     * A style with data 0 holds no native object. Otherwise cascade styles need their own release
     * call.
     */
    void releaseVectorStyle(GLMapVectorStyle val) {
        if (val.data != 0) {
            if (val.isCascade)
                ReleaseCascadeVectorStyle(val.data);
            else 
                ReleaseVectorStyle(val.data);
        }
    }

    static native void ReleaseVectorObjectData(long val);
    static native void ReleaseVectorStyle(long val);
    static native void ReleaseCascadeVectorStyle(long val);

    native void releaseImage(long data, long image);

    native void releaseImageGroup(long data);

    /**
     * Returns the handle that the render thread passes to all instance native calls.
     */
    private native long init();

    private native long destroy(long data);

    private native void setRasterTileSource(long data, long tileSource);

    private native void _reloadTiles(long data);

    private native void invokeMainQueue(long data);

    /**
     * timeSlice is the time since the last frame, in seconds.
     */
    private native boolean draw(long data, double timeSlice);

    private native void resize(long data, Object surface, int w, int h, double density);

    private native GLMapVectorStyle _createStyle(long data, String styleName, boolean cascade);

    private native void _addVectorObjectWithStyle(long data, GLMapVectorObject vectorObject, GLMapVectorStyle style);

    private native void _commitText(long data);

    private native void _removeVectorObject(long data, GLMapVectorObject vectorObject);

    private native void _addImage(long data, GLMapImage image);

    private native void _updateImage(long data, GLMapImage image);

    private native void _removeImage(long data, GLMapImage image);
    
    private native void _addImageGroup(long data, GLMapImageGroup imageGroup);
    
    private native void _updateImageGroup(long data, GLMapImageGroup imageGroup);
    
    private native void _removeImageGroup(long data, GLMapImageGroup imageGroup);

    private native void _setLanguages(long data, String[] langs);
    
    private native void _setScaleHintVisible(long data, boolean visible);

    private native void _setScaleHintStyle(long data, int units, int alignment, PointD pos, double width);

    private native void _setAttributionPosition(long privateData, int position);

    private native void _loadStyle(long data, AssetManager assetManager, String json);

    private native void _convertDisplayDeltaToInternal(long data, PointD pt);

    private native void _convertDisplayToInternal(long data, PointD pt);

    private native void _convertInternalToDisplay(long data, PointD pt);

    private native void _getMapCenter(long data, PointD ptOut);

    private native void _setMapCenter(long data, PointD newCenter, boolean animated);

    private native void _startDecelerate(long data, PointD speedVec);

    private native void _changeMapZoom(long data, double delta, PointD pt, boolean animated);

    private native void _scaleMap(long data, double scale, PointD pt, boolean animated);

    private native double _getMapZoom(long data);
    
    private native void _setMapZoom(long data, double zoom, boolean animated);

    private native void _captureFrameWhenFinish(long privateData, ScreenCaptureRawCallback callback);

    /**
     * The render loop passes null and stores the result as the center tile state, using 0, 1 and 2
     * as in the enum mapping.
     */
    private native int tileStateAtPosition(long data, PointD position);

    /**
     * Both work on x = longitude and y = latitude, as used in onLocationChanged, and need no
     * handle.
     */
    public static native PointD convertGeoToInternal(PointD point);
    public static native PointD convertInternalToGeo(PointD point);    
    
    public static native void crashNDK();
    public static native void crashNDK2();
}
