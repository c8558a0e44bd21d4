/*
 * Loads an asset into an ARGB_8888 bitmap, either by rasterizing a vector file or by decoding an
 * ordinary image. Files with the extension svgpb are parsed into a tree of elements, sized by
 * their frame and drawn by recursive calls that each save the canvas, apply opacity and transform,
 * fill and stroke paths, and descend into group and defs children. Gradient fills name their
 * gradient by id, which is found by a depth-first search from the root. Other files are decoded
 * and copied into a new bitmap. close recycles a bitmap that open returned.
 */
package com.selnerex;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.selnerex.Svg.ProtoAffineTransformMatrix;
import com.selnerex.Svg.ProtoColor;
import com.selnerex.Svg.ProtoCurve;
import com.selnerex.Svg.ProtoPoint;
import com.selnerex.Svg.ProtoSVGElement;
import com.selnerex.Svg.ProtoSVGElementGradient;
import com.selnerex.Svg.ProtoSVGElementPath;
import com.selnerex.Svg.ProtoSVGGeneralParams;
import com.selnerex.Svg.ProtoSVGPaint;
import com.selnerex.Svg.ProtoSVGRoot;

import java.io.InputStream;

public class ImageManager {
        private AssetManager assetManager;
        /**
         * Multiplies the vector scale passed to open; decoded raster images are not scaled by it.
         */
        private float screenScale;
        
        public ImageManager(AssetManager am, float scale) {
            assetManager = am;
            screenScale = scale;
        }
        
        /**
         * Searches each top-level child depth first and returns the first element whose gradient
         * id equals refId, or null when no element matches.
         */
        private ProtoSVGElement findElementByID(ProtoSVGRoot root, String refId) {
            for(int i = 0; i != root.getParams().getChildsCount(); i++) {
                ProtoSVGElement rv = findElementByID(root, root.getParams().getChilds(i), refId);
                if(rv != null)
                    return rv;
            }
            return null;
        }
        
        /**
         * Checks this element first, then its defs children, then its group children, so a
         * gradient in defs is returned before one with the same id in the group. Empty child lists
         * make the loops run zero times.
         */
        private ProtoSVGElement findElementByID(ProtoSVGRoot root, ProtoSVGElement object, String refId) {
            if(object.hasGradient() && object.getGradient().getParams().hasId() && object.getGradient().getParams().getId().equals(refId))
                return object;
            for(int i = 0; i != object.getDefs().getChildsCount(); i++) {
                ProtoSVGElement rv = findElementByID(root, object.getDefs().getChilds(i), refId);
                if(rv != null)
                    return rv;
            }
            
            for(int i = 0; i != object.getGroup().getChildsCount(); i++) {
                ProtoSVGElement rv = findElementByID(root, object.getGroup().getChilds(i), refId);
                if(rv != null)
                    return rv;
            }
            return null;
        }
        
        /**
         * Collects every shape an element carries into one Path: the point commands in order, then
         * a circle when r is set, an ellipse when cx and cy are set, and a rectangle when rect is
         * set. A path with r, cx and cy therefore gets both the circle and an oval built from rx
         * and ry.
         */
        Path buildPath(ProtoSVGElementPath path) {
            Path rv = new Path();
            if(path.getPointsCount() != 0) {
                for(int i = 0; i != path.getPointsCount(); i++) {
                    ProtoSVGElementPath.PathPoint point = path.getPoints(i);
                    
                    // One point may carry several commands, which are applied in the order move,
                    // line, curve, close.
                    if(point.hasMoveTo()) 
                        rv.moveTo(point.getMoveTo().getX(), point.getMoveTo().getY());
                    if(point.hasLineTo())
                        rv.lineTo(point.getLineTo().getX(), point.getLineTo().getY());
                    if(point.hasCurveTo()) {
                        ProtoCurve c = point.getCurveTo();
                        rv.cubicTo(c.getCp1X(), c.getCp1Y(),
                                                   c.getCp2X(), c.getCp2Y(),
                                                   c.getX(), c.getY());
                    }
                    if(point.hasClosePath() && point.getClosePath())
                        rv.close();
                }
            }
            if(path.hasR()) {
                rv.addCircle((float)path.getCx(), (float)path.getCy(), (float)path.getR(), Path.Direction.CCW);
            }
            if(path.hasCx() && path.hasCy()) {
                // Ellipse bounds come from centre and radii; for example, cx 10, cy 5, rx 4, ry 2
                // gives the rectangle (6, 3, 14, 7).
                RectF rect = new RectF((float)(path.getCx() - path.getRx()), (float)(path.getCy() - path.getRy()),
                                                       (float)(path.getCx() + path.getRx()), (float)(path.getCy() + path.getRy()));
                
                rv.addOval(rect, Path.Direction.CCW);
            }
            if(path.hasRect()) {
        // The stored x, y, width and height become left, top, right and bottom; for example, x 2,
        // y 3, w 10, h 4 gives (2, 3, 12, 7).
        RectF rect = new RectF((float)path.getRect().getX(), (float)path.getRect().getY(), (float)(path.getRect().getX() + path.getRect().getW()), (float)(path.getRect().getY() + path.getRect().getH()));
            rv.addRect(rect, Path.Direction.CCW);
            }
            return rv;
        }
        
        private void drawSvg(ProtoSVGRoot root, Canvas bmcanvas, int alpha, int tintColor) {
            for(int i = 0; i != root.getParams().getChildsCount(); i++) {
                drawSvg(root,root.getParams().getChilds(i), bmcanvas, alpha, tintColor);
            }  
        }

        /**
         * A tintColor of -1 means no tint, so opaque white, which is also -1, cannot be asked for
         * as a tint. Any other value sets an SRC_IN filter that paints the tint colour wherever
         * the shape covers, keeping the coverage alpha.
         */
        Paint createPaint(int tintColor) {
                Paint paint = new Paint();
                if (tintColor != -1) {
                        paint.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
                }
                paint.setAntiAlias(true);
                paint.setDither(true);
                return paint;
        }

        /**
         * Returns alpha scaled by the opacity. The int is truncated, so 255 with opacity 0.5 gives
         * 127. The transform is concatenated onto the canvas, so the caller must save before this
         * call and restore after it.
         */
        int applyGeneralParams(ProtoSVGGeneralParams params, int alpha, Canvas canvas) {
            if(params.hasOpacity())
                alpha *= params.getOpacity();
            if(params.hasTransform() ) {
                Matrix m = new Matrix();
                ProtoAffineTransformMatrix t = params.getTransform();
                // Android's Matrix is row-major, so the SVG affine (a, b, c, d, tx, ty) maps x' =
                // a·x + c·y + tx and y' = b·x + d·y + ty.
                m.setValues(new float[]{t.getA(), t.getC(), t.getTx(),
                                        t.getB(), t.getD(), t.getTy(),
                                        0,        0,        1
                }
                );
                canvas.concat(m);
            }
            return alpha;
        }
        
        /**
         * The save at the start and the restore at the end keep this element's transforms from
         * reaching its siblings. Path, group and defs each apply their own params to the same
         * canvas in that order, so a group's transform stacks on the path's, and the reduced alpha
         * passes down to every child.
         */
        private void drawSvg(ProtoSVGRoot root, ProtoSVGElement object, Canvas canvas, int alpha, int tintColor) {
            Paint paint;
            canvas.save();
            if(object.hasPath()) {
                ProtoSVGGeneralParams params = object.getPath().getParams();
                alpha = applyGeneralParams(params, alpha, canvas);
                Path path = buildPath(object.getPath());
                // With no fill given, the path is filled black at the current alpha.
                if(params.hasFill()) {
                    ProtoSVGPaint fill = params.getFill();
                    // When paintOff is set the fill is skipped and only the stroke may be drawn.
                    if(!fill.getPaintOff()) {
                        if(fill.hasColor()) {
                            paint = createPaint(tintColor);
                            paint.setARGB(alpha, fill.getColor().getR(), fill.getColor().getG(), fill.getColor().getB());
                            paint.setStyle(Paint.Style.FILL);
                            canvas.drawPath(path, paint);
                        }
                        else if(fill.hasRefId() ) {
                            // If the id is not found, or the element found has no gradient,
                            // nothing is filled.
                            ProtoSVGElement element = findElementByID( root, fill.getRefId());
                            if(element != null && element.hasGradient()) {
                                ProtoSVGElementGradient fillGradient = element.getGradient();
                                // The gradient transform moves the gradient alone, not the
                                // path: it becomes the shader's local matrix (identity without one).
                                Matrix m = new Matrix();
                                if(fillGradient.hasGradientTransform()) {
                                    ProtoAffineTransformMatrix t = fillGradient.getGradientTransform();
                                    m.setValues(new float[]{t.getA(), t.getC(), t.getTx(),
                                                            t.getB(), t.getD(), t.getTy(),
                                                            0,        0,        1
                                    }
                                    );
                                }
                                // Colours and offsets use arrays of the same length, one entry per
                                // stop, as the gradient constructors expect.
                                int[] colors = new int[fillGradient.getStopsCount()];
                                float[] stops = new float[fillGradient.getStopsCount()];
                                for(int i = 0; i != fillGradient.getStopsCount(); i++) {
                                    ProtoSVGElementGradient.GradientStop stop = fillGradient.getStops(i);
                                    ProtoColor color = stop.getColor();
                                    stops[i] = stop.getOffset();
                                    // Stop alpha is a fraction scaled to 0 to 255; for example,
                                    // 0.5 gives 127. Element opacity is applied separately through
                                    // paint.setAlpha.
                                    if(stop.hasAlpha())
                                        colors[i] = Color.argb((int)(stop.getAlpha()*0xFF), color.getR(), color.getG(), color.getB());
                                    else
                                        colors[i] = Color.rgb(color.getR(), color.getG(), color.getB());
                                }
                                // A linear gradient needs both end points and a radial one needs a
                                // centre and a radius. A gradient with neither is not drawn.
                                if(fillGradient.hasStartPoint() && fillGradient.hasEndPoint()) {
                                    
                                    ProtoPoint s = fillGradient.getStartPoint();
                                    ProtoPoint e = fillGradient.getEndPoint();
                                    LinearGradient gradient = new LinearGradient(s.getX(), s.getY(), e.getX(), e.getY(), colors, stops, TileMode.CLAMP);
                                    gradient.setLocalMatrix(m);
                                    paint = createPaint(tintColor);
                                    paint.setShader(gradient);
                                    paint.setAlpha(alpha); // inherited opacity scales the gradient's own alpha
                                    paint.setStyle(Paint.Style.FILL);
                                    canvas.drawPath(path, paint);
                                }
                                else if(fillGradient.hasCenter() && fillGradient.hasR()) {
                                    // The focal point is ignored.
                                    ProtoPoint c = fillGradient.getCenter();
                                    RadialGradient gradient = new RadialGradient(c.getX(), c.getY(), (float)fillGradient.getR(), colors, stops, TileMode.CLAMP); 
                                    gradient.setLocalMatrix(m);
                                    paint = createPaint(tintColor);
                                    paint.setShader(gradient);
                                    paint.setAlpha(alpha); // inherited opacity scales the gradient's own alpha
                                    paint.setStyle(Paint.Style.FILL);
                                    canvas.drawPath(path, paint);
                                }
                            }
                        } else {
                            // A fill with neither a colour nor a reference is drawn black.
                            paint = createPaint(tintColor);
                            paint.setARGB(alpha, 0,0,0);
                            paint.setStyle(Paint.Style.FILL);
                            canvas.drawPath(path, paint);
                        }
                    }
                }
                else {
                    paint = createPaint(tintColor);
                    paint.setARGB(alpha, 0,0,0);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawPath(path, paint);
                }
                if(params.hasStroke()) {
                    ProtoSVGPaint stroke = params.getStroke();
                    // Only a solid stroke colour is drawn; the width is in user units and is
                    // scaled by the canvas.
                    if(!stroke.getPaintOff() && stroke.hasColor()) {
                        paint = createPaint(tintColor);
                        paint.setARGB(alpha, stroke.getColor().getR(), stroke.getColor().getG(), stroke.getColor().getB());
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth((float)stroke.getStrokeWidth());
                        canvas.drawPath(path, paint);
                    }
                }
            }
            if(object.hasGroup()) {
                ProtoSVGGeneralParams group = object.getGroup();
                alpha = applyGeneralParams(group, alpha, canvas);
                for(int i = 0; i != group.getChildsCount(); i++) {
                    drawSvg(root,group.getChilds(i), canvas, alpha, tintColor);
                }
            }
            // Defs children are drawn just like group children, with the defs transform and
            // opacity applied first.
            if(object.hasDefs()) {
                ProtoSVGGeneralParams defs = object.getDefs();
                alpha = applyGeneralParams(defs, alpha, canvas);
                for(int i = 0; i != defs.getChildsCount(); i++) {
                    drawSvg(root,defs.getChilds(i), canvas, alpha, tintColor);
                }                
            }
            canvas.restore();
        }
        
        /**
         * Returns a new bitmap, or null when opening, parsing or decoding throws.
         */
        public Bitmap open(String path, float scaleForVector, int tintColor) {
            String ext = MimeTypeMap.getFileExtensionFromUrl(path);
            if(ext.equalsIgnoreCase("svgpb")) {
                // For example, a scale of 2 with screenScale 1.5 gives 3, so a frame 24 units wide
                // becomes ceil(72) = 72 pixels.
                scaleForVector *= screenScale;
                
                try (InputStream stream = assetManager.open(path)) {
                    ProtoSVGRoot root = ProtoSVGRoot.parseFrom(stream);
                    // Rounding up keeps a partial edge pixel; for example, 10.2 gives a width of
                    // 11.
                    Bitmap rv = Bitmap.createBitmap((int)Math.ceil(root.getFrame().getW()*scaleForVector), (int)Math.ceil(root.getFrame().getH()*scaleForVector), Bitmap.Config.ARGB_8888);
                    Canvas bmcanvas = new Canvas(rv);
                    bmcanvas.drawARGB(0x00, 0xFF, 0xFF, 0xFF); // Background
                    // The translate is given before the scale, so each point is scaled first and
                    // then shifted. With a bounds x of 5 and a scale of 3, x = 5 maps to 15 − 15 =
                    // 0, which puts the bounds origin at the bitmap's corner.
                    bmcanvas.translate((float)-root.getBounds().getX()*scaleForVector, (float)-root.getBounds().getY()*scaleForVector);
                    bmcanvas.scale(scaleForVector, scaleForVector);
                    

                    drawSvg(root, bmcanvas, 0xFF, tintColor);
                    
                    return rv;
                }
                catch(Exception e) {
                    // Any exception is logged and control falls through to return null.
                    Log.v("ImageManager", "svgpb loading failed:" + e.getMessage());
                    e.printStackTrace();
                }
            }
            else {
                try (InputStream stream = assetManager.open(path)) {
                    // If decoding returns null, the next line throws, the empty catch swallows it,
                    // and open returns null.
                    Bitmap bmp = BitmapFactory.decodeStream(stream);
                    int w = bmp.getWidth();
                    int h = bmp.getHeight();
                    int[] pixels = new int[w*h];
                    // The pixels are copied into a new ARGB_8888 bitmap whatever format the
                    // decoder chose, and the decoded bitmap is recycled at once.
                    bmp.getPixels(pixels, 0, w, 0, 0, w, h);
                    bmp.recycle();
                    return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
                }
                catch(Exception e) {
                    
                }
            }
            return null;
        }
        
        /**
         * Recycles the bitmap, so it must not be drawn or read after this call.
         */
        void close(Bitmap bmp) {
            bmp.recycle();
        }
}
