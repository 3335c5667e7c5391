/*
 * A view that shows a window of a map bitmap owned by its host activity and scrolls it by finger
 * deltas. The type string given to the constructor selects which activity the context is cast to,
 * and which overlays are drawn: pins, a line with two markers, or one marker. The host calls
 * setSize before drawing, because that creates scrollRect and sets the viewport size used for
 * clamping. notifyScroll stores a delta and an orientation mode, and the next onDraw applies and
 * clears the delta, clamps the offset against the image size for that mode, and draws.
 */
package com.pelnetra;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class CustomView extends View {

	/**
	 * swidth and sheight are the image bounds used for clamping. onDraw resets them from checkmode
	 * and the zoom level.
	 */
	int swidth=763, sheight=550;
	 private int width;
	    private int height;
	    private Paint background;
		private Rect scrollRect = null;
		/**
		 * The top-left of the visible window in image pixels. It starts at (300, 200).
		 */
		public int scrollRectX = 300, scrollRectY = 200;
	    private float scrollByX = 0, scrollByY = 0;
	    private float scrollX1 = 0, scrollY1 = 0;
	    String type;
	    DropPin droppin = new DropPin();
	    FlagQuiz flagquiz = new FlagQuiz();
	    MapQuiz mapquiz = new MapQuiz();
	    DrawLineMap drawlinemap = new DrawLineMap();
	    int checkmode;

	    public CustomView(Context c, AttributeSet res) {
	        super(c, res);
	    }

	    /**
	     * The context must be the activity that matches type, or the cast throws. "drawlinemap"
	     * and "currentlocation" both use DrawLineMap. Any other type keeps the default instances.
	     */
	    public CustomView(Context c, String type) {
	        super(c);
	        this.type = type;
	        if(type.equals("droppin")){
	        	droppin = (DropPin) c;	
	        } else  if(type.equals("mapquiz")){
	        	mapquiz = (MapQuiz) c;
	        } else if(type.equals("flagquiz")){
	        	flagquiz = (FlagQuiz) c;
	        } else if(type.equals("drawlinemap") || type.equals("currentlocation")){
	        	drawlinemap = (DrawLineMap) c;
	        }
	    }

	    public void setSize(int w, int h) {
	    	background = new Paint();
	        background.setColor(Color.WHITE);
	        width = w;
	        height = h;
	        scrollRect = new Rect(0, 0, width, height);
	    }

	    /**
	     * The deltas are not applied here. They wait for the next onDraw, which uses them once and
	     * resets them to zero.
	     */
	    public void notifyScroll(float byX, float byY, int checkmode1) {
	        scrollByX = byX;
	        scrollByY = byY;
	        checkmode = checkmode1;
	    }

	    @Override
	    protected void onDraw(Canvas canvas) {
	    	if(type.equals("drawlinemap")){
	    		// Mode 0 uses the wider-than-tall sizes, and any other mode swaps them. A zoom
	    		// level outside 1 to 3 keeps the previous bounds.
	    		if(checkmode==0){
	    			if(drawlinemap.zoomlevel==1){
	        			swidth = 763;
	        			sheight = 550;
	        		} else if(drawlinemap.zoomlevel==2){
	        			swidth = 1163;
	        			sheight = 950;
	        		} else if(drawlinemap.zoomlevel==3){
	        			swidth = 1463;
	        			sheight = 1350;
	        		}
	    		} else {
	    			if(drawlinemap.zoomlevel==1){
	        			swidth = 550;
	        			sheight = 763;
	        		} else if(drawlinemap.zoomlevel==2){
	        			swidth = 950;
	        			sheight = 1163;
	        		} else if(drawlinemap.zoomlevel==3){
	        			swidth = 1350;
	        			sheight = 1463;
	        		}
	    		}
	    		
	    	} else { 
	    		if(checkmode==0){
	    			swidth = 763;
	        		sheight = 550;
	    		} else {
	    			System.out.println("1111111111111111");
	    			swidth = 550;
	        		sheight = 763;
	    		}
	    		
	    	}
	    	
	    	
	        // For example, with scrollRectX at 300, a drag of byX = -20 gives 320. With swidth 763
	        // and a view width of 480, that clamps to 283.
	        if (scrollByX != 0 || scrollByY != 0) {
	        	
	            int scrollRectX1 = scrollRectX - (int) scrollByX;
	            int scrollRectY1 = scrollRectY - (int) scrollByY;
	            scrollByX = 0;
	            scrollByY = 0;
	            // Ensure the scroll positions are within the image
	            if (scrollRectX1 < 0) {
	                scrollRectX1 = 0;
	               
	            } else if (scrollRectX1 > swidth - width) {
	                scrollRectX1 = swidth - width;
	            }

	            if (scrollRectY1 < 0) {
	                scrollRectY1 = 0;
	            } else if (scrollRectY1 > sheight - height) {
	                scrollRectY1 = sheight - height;
	            }

	            try{
	            	// This is wrapped because scrollRect is null until setSize has run.
	            	scrollRect.set(scrollRectX1, scrollRectY1, width + scrollRectX1, height + scrollRectY1);
	            }catch (Exception e) { e.printStackTrace(); }
	            scrollRectX = scrollRectX1;
	            scrollRectY = scrollRectY1;
	        }
	        canvas.drawColor(Color.WHITE);
	            scrollX1 = scrollRectX;
	            
	            scrollY1 = scrollRectY;
	            if(type.equals("droppin")){
	            	try{
	            	// Drawing at the negative offset puts the image pixel (scrollX1, scrollY1) at
	            	// the view's top-left corner.
	            	canvas.drawBitmap(droppin.map, -scrollX1, -scrollY1, null);
	            	}catch (Exception e) { e.printStackTrace(); }
	            	Bitmap image = BitmapFactory.decodeResource(getResources(),R.drawable.droppininfo);
	            	Bitmap image1 = BitmapFactory.decodeResource(getResources(),R.drawable.droppinadd);
	            	if(droppin.count>0){
	            		  for (int i= 0;i< droppin.count;i++) {  
	    	                  // Pin positions are stored in image coordinates. Each icon is
	    	                  // shifted by the scroll offset and drawn 60 pixels above its point.
	    	                  canvas.drawBitmap(image, -scrollX1+droppin.posx.get(i), -scrollY1+droppin.posy.get(i)-60, null);
	    	              } 
	            	}
	            	if(droppin.isdroppin){
	            		canvas.drawBitmap(image1, -scrollX1+droppin.pinlocationx, -scrollY1+droppin.pinlocationy-60, null);
	            	}
	            } else if(type.equals("mapquiz")){
	            	try{
	            	canvas.drawBitmap(mapquiz.map, -scrollX1, -scrollY1, null);
	            	}catch (Exception e) { e.printStackTrace(); }
	            } else if(type.equals("flagquiz")){
	            	try{
	            	canvas.drawBitmap(flagquiz.map, -scrollX1, -scrollY1, null);
	            	}catch (Exception e) { e.printStackTrace(); }
	            }
	            else if(type.equals("drawlinemap")){
	            	Paint paint = new Paint();
	            	paint.setColor(Color.RED);
	            	paint.setStrokeWidth(4);
	            	if(drawlinemap.map!=null){
	            		canvas.drawBitmap(drawlinemap.map, -scrollX1, -scrollY1, null);
		            	// The line joins (point1, point2) and (point3, point4) in image
		            	// coordinates. Each marker is drawn 10 pixels left of and 35 pixels above
		            	// its endpoint.
		            	canvas.drawLine(drawlinemap.point1-scrollX1, drawlinemap.point2-scrollY1, drawlinemap.point3-scrollX1, drawlinemap.point4-scrollY1, paint);
		            	Bitmap markera = BitmapFactory.decodeResource(getResources(), R.drawable.markera);
		            	Bitmap markerb = BitmapFactory.decodeResource(getResources(), R.drawable.markerb);
		            	canvas.drawBitmap(markera, drawlinemap.point1-10-scrollX1, drawlinemap.point2-35-scrollY1, null);
		            	canvas.drawBitmap(markerb, drawlinemap.point3-10-scrollX1, drawlinemap.point4-35-scrollY1, null);
	            	}
	            } else if(type.equals("currentlocation")){
	            	if(drawlinemap.map!=null){
	            		canvas.drawBitmap(drawlinemap.map, -scrollX1, -scrollY1, null);
	            	Bitmap markera = BitmapFactory.decodeResource(getResources(), R.drawable.markera);
	            	canvas.drawBitmap(markera, drawlinemap.point1-10-scrollX1, drawlinemap.point2-35-scrollY1, null);
	            	}
	            }
	        }
	}
