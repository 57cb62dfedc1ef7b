package soldebex.PDF;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.MemoryImageSource;
import java.util.LinkedList;

import javax.swing.JViewport;
import javax.swing.Timer;

import soldebex.Common.Matrix2D;
import soldebex.Common.PDFNetException;
import soldebex.PDF.OCG.Context;

/**
 * PDFNet sub-system for document rendering. PDFView (a light-weight component)
 * renders a PDFDoc to a Java Swing UI buffer (based on BufferedImage)
 * and interfaces with the screen.
 *
 * <p>It offers page navigation, zoom, rotation, scrolling and text selection
 * (by mouse drag or programmatically), as well as conversions between
 * screen, canvas and page coordinates.
 *
 * <p>This class does not have an explicit destructor method although it does implement __Delete.
 * Destruction of the native objects is deferred to the thread that called clearList().
 *
 * @see		PDFDraw
 */
public class PDFView extends javax.swing.JComponent implements __Delete, javax.swing.Scrollable
{
	BufferedImage display;
	MemoryImageSource source;

	/**
	 * Constructs a PDFView object with default width (600 pixels).
	 */
	public PDFView() {
		this(600);
	}
	
	// Tool modes supported w/ the mouse:
	int tool_mode = e_text_rect_select; 	// This will be one of {e_pan, e_text_rect_select, e_text_struct_select} at run time.
	int click_x = 0;	// The initial click x position for selection rectangle.
	int click_y = 0;	// The initial click y position for selection rectangle.
	int pos_x = 0;		// The current mouse x position (for selection rectangle).
	int pos_y = 0;		// The current mouse y position (for selection rectangle).
	boolean selected=false; // True while a mouse button is held down (the selection rectangle is drawn).
	
	/**
	 * Specifies the mouse mode, e.g. pan, text select.
	 *
	 * modes are persistent.
	 */
	public void setToolMode(int tool_mode) {
		this.tool_mode = tool_mode;
	}

	/**
	 * Constructs a PDFView object with specified width (pixels).
	 */
	public PDFView (int width)  {
		// The native create returns two handles, the view and its render data. Each is released
		// separately.
		long[] impls=PDFViewCreate(new ViewCallback());
		impl=impls[0];
		render_data=impls[1];
		
		addMouseMotionListener ( new MouseMotionAdapter() {
				public void mouseDragged(MouseEvent event) {
					pos_x = event.getX();
					pos_y = event.getY();
					switch (tool_mode) {
					case e_pan:
						// Pan sets the view position to the press point minus the pointer position
						// in viewport terms. getX() is the negated horizontal scroll offset.
						// Example: press at 100, scrolled 50 (getX() = -50), pointer at event x
						// 130 gives 100 - (130 - 50) = 20. Results are clamped at 0.
						scrollTo(Math.max(0,click_x-(event.getX()+getX())),
								 Math.max(0, click_y-(event.getY()+getY())));
						break;
					case e_text_rect_select:
						clearSelection(); 
						// The component-local points are shifted by the component's position in
						// its parent before being handed to the native selection. Each drag step
						// recomputes the selection from the press point to the current point,
						// starting from a cleared selection.
						selectByRect(click_x + getX(), click_y + getY(), pos_x + getX(),pos_y + getY());
						repaint();
						break;
					case e_text_struct_select:
						clearSelection(); 
						selectByStruct(click_x + getX(), click_y + getY(), pos_x + getX(), pos_y + getY());
						repaint();
						break;
					}
				}
			} );

		addMouseListener(new MouseAdapter () {
				public void mouseReleased(MouseEvent event) {
					pos_x = event.getX();
					pos_y = event.getY();
					// Clearing this stops paintComponent from drawing the rubber-band rectangle.
					selected=false;

					switch (tool_mode) {
					case e_text_rect_select:
						clearSelection(); 
						selectByRect(click_x + getX(), click_y + getY(), pos_x + getX(),pos_y + getY());
						repaint();
						break;
					case e_text_struct_select:
						clearSelection(); 
						selectByStruct(click_x + getX(), click_y + getY(), pos_x + getX(), pos_y + getY());
						repaint();
						break;
					}
				}
				public void mousePressed(MouseEvent event) {
					clearSelection(); 
					repaint();

					// click_x and click_y stay in component coordinates, and the offset is added
					// where they are used.
					click_x = event.getX();
					click_y = event.getY();
					// pos starts equal to the press point, so a release without movement gives a
					// zero-size rectangle.
					pos_x = event.getX();
					pos_y = event.getY();
					selected=true;
				}
			});
		
		this.width=width;
		this.height=1;
		// Each ARGB pixel is one int of 4 bytes, so the stride is width*4. Example: 600 pixels
		// wide gives a stride of 2400.
		this.stride=width*4;
		this.error_proc=0;
		this.curr_page_proc=0;
		// A one-row placeholder until resize knows the visible height.
		display = new BufferedImage(this.width, this.height, BufferedImage.TYPE_INT_ARGB);

		// data is the image's own backing array, so the image and the array share storage.
		data = ((DataBufferInt)display.getRaster().getDataBuffer()).getData();
		
		addAncestorListener(new javax.swing.event.AncestorListener() {
			public void ancestorAdded(javax.swing.event.AncestorEvent event) {
				// Setting the color needs the parent JViewport to also repaint the viewport and
				// its parent. In the constructor there is no parent yet, so this runs once the
				// view is attached.
				setDefaultPageColor(Color.WHITE);
			}
			public void ancestorMoved(javax.swing.event.AncestorEvent event) {
				// OnSize is repeated with the buffer's dimensions. While the viewport lays the view
				// out, the visible rectangle passes through sizes that are not the buffer's, so a
				// new size reaches the buffer only through resize() on the next paint.
				OnSize(impl, PDFView.this.width, height, stride);
			}
			public void ancestorRemoved(javax.swing.event.AncestorEvent event) {}
		});     
		
		setDoubleBuffered(false); // We perform double buffering on our own.
	}
	
	/**
	 * Sets the PDF document that the viewer should display.
	 * Note: the PDFDoc must stay in scope (not garbage collected) as long
	 * as PDFView has a pointer to it. If PDFDoc is garbage collected, the result
	 * may be a PDFNet runtime exception or a Java VM JNI JVM 'segmentation fault'
	 * type of error.
	 */
	public void setDoc(PDFDoc ref) {
		SetDoc(impl, ref.__GetHandle());
		// Height 1 makes resize take its height from the visible area.
		height = 1;//auto-adjust the height.
		// Holding the document here keeps it reachable for as long as this view is.
		this.ref=ref;
		resize();
	}
	
	private void resize() {//resizes the image holder
		Rectangle r=getVisibleRect();
		// An empty visible rectangle keeps the previous dimensions.
		if (r.width>0 && r.height>0) {
			width=r.width; height=r.height; stride=width*4;
		}
		
		OnSize(impl, width, height, stride);
		// OnSize runs before the new image is allocated, so the native side and the Java buffer
		// agree on width, height and stride. data must be re-fetched after every new
		// BufferedImage, because UpdateData writes into it.
		display = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		data = ((DataBufferInt)display.getRaster().getDataBuffer()).getData();

		// The order is preferred size from the canvas, then scroll bar layout, then moving the
		// viewport to the native scroll position.
		setPreferredSize();
		revalidate(); //updates the scroll bar
		scrollTo();
	}

	private void setPreferredSize() {
		setPreferredSize(getInt(GetCanvasWidth(impl)),
						 getInt(GetCanvasHeight(impl)));
	}
	
	Dimension visible_size=new Dimension();
	int[] data;
	long impl;
	long render_data;
	long error_proc;
	long curr_page_proc;

	int width;
	int height;
	int stride;
	
	public static final int	e_fit_page 			= 0; 		// Fits a whole page to the current window by adjusting the zoom factor.
	public static final int e_fit_width 		= 1;		// Fits the width of pages within the current window by adjusting the zoom factor.
	public static final int e_fit_height  		= 2;		// Fits the height of pages within the current window by adjusting the zoom factor.
	public static final int e_zoom   			= 3;		// Zoom levels are controlled programmatically by SetZoom methods.

	public static final int e_single_page  		= 1; 		// One page per row.
	public static final int e_single_continuous = 2;		// One page per row.
	public static final int e_facing			= 3;		// Two pages per row.
	public static final int e_facing_continuous	= 4;		// Two pages per row.
	public static final int e_facing_cover		= 5;		//  Two pages per row. The first page shown alone as in cover page.
	public static final int	e_facing_continuous_cover = 6;	//  Two pages per row. The first page shown alone as in cover page.
	
	// Specifies the mouse tool mode. These modes are persistent.
	public static final int	e_custom = 0;
	public static final int e_pan = 1;			// Pan/Scroll mouse mode, where mouse dragging scrolls the view.
	public static final int e_text_rect_select = 2;		// Text selection rectangle alignment. 
	public static final int e_text_struct_select = 3; 

	
	/*
	 * This paints buffer to the screen.
	 */
	protected void paintComponent(Graphics g) {
		Rectangle r=getVisibleRect();
		// visible_size starts at 0x0, so the first paint with a non-empty visible area triggers
		// resize. A pass that detects a size change rebuilds the buffer and draws nothing.
		if(!r.getSize().equals(visible_size)) {
			visible_size.setSize( r.width, r.height);
			resize();
			return;
		}
		// The negated component position is the viewport scroll offset. Example: scrolled 300
		// down, getY() is -300 and the offset passed is 300.
		UpdateData(impl, data, getX()*-1, getY()*-1); //updates data array.
		// Copies width*height ints from data. That holds because data and display are always
		// allocated together from the same width and height.
		display.setRGB(0, 0, width, height, data, 0, width);
		
		// Drawing at the negated position places the buffer at the top-left of the visible area.
		g.drawImage(display,getX()*-1,getY()*-1,this);

		if(selected && tool_mode==e_text_rect_select) {
			// XOR drawing keeps the dashed rectangle visible on both light and dark page content.
			g.setXORMode(Color.YELLOW);

			if(g instanceof java.awt.Graphics2D) {
				((java.awt.Graphics2D)g).setStroke(new java.awt.BasicStroke(1,
					java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND,1,
					new float[]{2},0));
			}
			// The corners are normalized because a drag can go in any direction. Example: click
			// (50,80) and pos (20,100) give rect (20,80,30,20).
			g.drawRect(Math.min(click_x, pos_x),Math.min(click_y, pos_y),
					   Math.abs(pos_x-click_x),Math.abs(pos_y-click_y));
		}
	}

	//Ensures the proper height and width are always retrievable
	public int getWidth(){return Math.max(getInt(GetCanvasWidth(impl)),width);}
	public int getHeight(){return Math.max(getInt(GetCanvasHeight(impl)),height);}

	public Dimension getSize(Dimension rv) {
	    rv.setSize(width, getHeight());
	    return rv;
	}
	
	/**
	 * A finalized view is not destroyed here. It is queued on the list that clearList registered
	 * for the recorded thread, so the native view is released on that thread. If that thread has no
	 * list, the view is not queued and impl is not released by this method.
	 */
	protected void finalize() throws Throwable {
		if(impl != 0) {
			Object map_val;
			synchronized(__DelayDelete.destroy_map) {
				map_val = __DelayDelete.destroy_map.get(thread);
			}
			if(map_val != null) {
				synchronized(map_val) {
					((LinkedList)map_val).add(this);
				}
			}
		}
		// The render data is released directly on the finalizer thread. The handles are zeroed so
		// a later destroy() call does not release them a second time.
		if(render_data != 0) {
			DestroyRenderData(render_data, error_proc, curr_page_proc);
			render_data = 0;
			error_proc = 0;
			curr_page_proc = 0;
		}
	}
	
	private Thread thread;
	/**
	 * The first call on a thread registers an empty list for it. Each later call destroys, on the
	 * calling thread, every object queued since the previous call. Queued views are released only
	 * when this is called again.
	 */
	protected void clearList() throws PDFNetException {
		// Records the calling thread so finalize() queues onto this thread's list.
		thread = Thread.currentThread();
		Object map_val;
		synchronized(__DelayDelete.destroy_map) {
			map_val = __DelayDelete.destroy_map.get(thread);
		}
		if(map_val != null) {
			synchronized(map_val) {
				LinkedList destroy_q = (LinkedList)map_val;
				// The list is drained while its lock is held, so a finalizer adding to it waits
				// until the drain ends.
				while(!destroy_q.isEmpty()) {
					((__Delete)destroy_q.removeFirst()).destroy();
				}
			}
		} else {
			LinkedList destroy_q = new LinkedList();
			synchronized(__DelayDelete.destroy_map) {
				__DelayDelete.destroy_map.put(thread, destroy_q);
			}
		}
	}
	
	/**
	 * Zeroing each handle after release means repeated calls release nothing twice.
	 */
	public void destroy() {
		if(impl != 0) {
			Destroy(impl);
			impl = 0;
		}
		if(render_data != 0) {
			DestroyRenderData(render_data, error_proc, curr_page_proc);
			render_data = 0;
			error_proc = 0;
			curr_page_proc = 0;
		}
	}
	private PDFDoc ref;
	public PDFDoc getDoc(){return ref;}

	/**
	 * Specifies a page view mode.
	 *
	 * @param view_mode page view mode: (e_fit_page, e_fit_width, 
	 * e_fit_height, e_zoom).
	 */
	public void setPageViewMode(int view_mode) {
		// After any layout change the preferred size and scroll bars are refreshed, then the
		// viewport is moved to the native scroll position.
		SetPageViewMode(impl, view_mode);
		setPreferredSize();
		revalidate();	
		scrollTo();
	}

	/**
	 * Gets the current page view mode that specifies how PDF pages are laid out
	 * inside the viewing area.
	 *
	 * @return one of: (e_fit_page, e_fit_width, e_fit_height, e_zoom).
	 */
	public int getPageViewMode() { return GetPageViewMode(impl);}

	/**
	 * Specifies a page presentation mode.
	 *
	 * @param pres_mode The desired presentation mode.
	 */
	public void setPagePresentationMode(int pres_mode) {
		SetPagePresentationMode(impl, pres_mode);
		setPreferredSize();
		revalidate();
		scrollTo();
	}

	/**
	 * Returns the current page presentation mode.
	 */
	public int getPagePresentationMode() { return GetPagePresentationMode(impl);}

	/**
	 * Gets the current page (that is, the page that is most visible in the 
	 * viewing area) number. Page number is a value between 1 and 
	 * <code>getPageCount()</code>.
	 */
	public int getCurrentPage() { return GetCurrentPage(impl);}

	/**
	 * The method returns the number of pages in the document.
	 */
	public int getPageCount() { return GetPagesCount(impl);}

	void scrollTo(){
		// Native scroll positions are rounded and clamped at 0, since a viewport position cannot
		// be negative.
		scrollTo(Math.max(getInt(GetHScrollPos(impl)),0),
				 Math.max(getInt(GetVScrollPos(impl)),0));
	}
	
	void scrollTo(int x,int y) {
		// Outside a JViewport only the layout is refreshed.
		if (getParent() instanceof javax.swing.JViewport) 
			((javax.swing.JViewport)getParent()).setViewPosition(new Point(x,y));
		revalidate(); //updates the scroll bar
	}

	protected void movePanel(int x,int y){
	}

	public boolean gotoFirstPage() {
		boolean ret_val=GotoFirstPage(impl);
		// Syncs the viewport with the scroll position the native side chose for the new page.
		scrollTo();
		return ret_val;
	}

	public boolean gotoLastPage() {
		boolean ret_val=GotoLastPage(impl);
		scrollTo();
		return ret_val;
	}
	
	public boolean gotoNextPage() {
		boolean ret_val = GotoNextPage(impl);
		scrollTo();
		return ret_val;
	}
	
	public boolean gotoPreviousPage() {
		boolean ret_val = GotoPreviousPage(impl);
		scrollTo();
		return ret_val;
	}
	
	/**
	 * Moves to the page identified by page number.
	 * @param page_number page number, an integer between 1 and 
	 * getPageCount()
	 * @return <b>true</b> if the operation succeeded; otherwise 
	 * <b>false</b>.
	 */
	public boolean setCurrentPage(int page_number) {
		boolean ret_val = SetCurrentPage(impl, page_number);
		scrollTo();
		return ret_val;
	}

	/**
	 * Shows a region of the page identified by page_num.
	 */
	public boolean showRect(int page_num, Rect rect) {
		return ShowRect(impl,page_num, rect.impl);
	}
	
	/**
	 * Gets the current zoom scale.
	 */
	public double getZoom() {
		return GetZoom(impl);
	}
	
	/**
	 * Zooms to the specified zoom level.
	 * 
	 * @param zoom the zoom scale.
	 * 
	 * @return <b>true</b> if the operation succeeded; otherwise
	 *         <b>false</b>.
	 */
	public boolean setZoom(double zoom) {
		boolean ret_value = SetZoom(impl, zoom);
		// The canvas size changes with zoom, so the preferred size is recomputed before revalidate
		// sizes the scroll bars.
		setPreferredSize();
		revalidate();
		scrollTo();
		return ret_value;
	}
	
	/**
	 * Zooms in (or out) to the given position.
	 *
	 * @param x The x mouse coordinate used as the center for zoom.
	 * @param y The y mouse coordinate used as the center for zoom.
	 * @param factor increases (factor&gt;1) or decreases (factor&lt;1)
	 *        the current zoom scale. 
	 * 
	 * @return <b>true</b> if the operation succeeded; otherwise
	 *         <b>false</b>.
	 */
	public boolean setZoom(int x, int y, double factor) {
		boolean ret_value = SetZoom(impl, x, y, factor);
		setPreferredSize();
		revalidate();
		scrollTo();
		return ret_value; 
	}

	/**
	 * Rotates all pages 90 degrees clockwise.
	 *
	 */

	public void rotateClockwise() {
		RotateClockwise(impl);
		setPreferredSize();
		revalidate();
	    scrollTo();
	}

	/**
	 * Rotates all pages 90 degrees counter-clockwise.
	 *
	 */
	public void rotateCounterClockwise() {
		RotateCounterClockwise(impl);
		setPreferredSize();
		revalidate();

	    scrollTo();
	}
	
	/**
	 * Returns PDF page number that corresponds to the screen position
	 * specified by x and y
	 */
	public int getPageNumberFromScreenPt(double x, double y) {
		return GetPageNumberFromScreenPt(impl, x, y);
	}

	/**
	 * Converts a point on the screen to a point on canvas.
	 *
	 * @param x the x screen position.
	 * @param y the y screen position.
	 * @return 2D point in canvas pixels space that corresponds to the
	 *         given screen point.
	 */
	public Point2D.Double convScreenPtToCanvasPt(double x, double y) {
		double[] pt = ConvScreenPtToCanvasPt(impl, x, y);
		return new Point2D.Double(pt[0],pt[1]);
	}

	/**
	 * Converts a point on the canvas (that is: 'page container') to a point on screen.
	 * <p>
	 * @param x the x canvas position.
	 * @param y the y canvas position.
	 * @return 2D point in screen pixels that corresponds to the
	 *         given point on canvas.
	 */
	public Point2D.Double convCanvasPtToScreenPt(double x, double y) {
		double[] pt = ConvCanvasPtToScreenPt(impl, x, y);
		return new Point2D.Double(pt[0],pt[1]);
	}

	/**
	 * Converts a point on canvas to a point in page coordinate system.
	 *
	 * @param x the x canvas position.
	 * @param y the y canvas position.
	 * @return 2D point that corresponds to the given point on canvas.
	 */
	public Point2D.Double convCanvasPtToPagePt(double x, double y) {
		double[] pt = ConvCanvasPtToPagePt(impl, x, y, -1);
		return new Point2D.Double(pt[0],pt[1]);
	}

	/**
	 * Converts a point on canvas to a point in page coordinate system.
	 *
	 * @param x the x canvas position.
	 * @param y the y canvas position.
	 * @param pageNumber the page number of the page whose coordinate system the point will be transformed into.
	 * @return 2D point that is in the page coordinate system
	 */
	public Point2D.Double convCanvasPtToPagePt(double x, double y, int pageNumber) {
		double[] pt = ConvCanvasPtToPagePt(impl, x, y, pageNumber);
		return new Point2D.Double(pt[0],pt[1]);
	}

	/**
	 * Converts a 2d point in page coordinate system to a
	 * point on canvas.
	 *
	 * @param x x coordinate in page coordinate system.
	 * @param y y coordinate in page coordinate system.
	 * @return 2D point on canvas that corresponds to a point in page coordinate system.
	 */
	public Point2D.Double convPagePtToCanvasPt(double x, double y) {
		double[] pt = ConvPagePtToCanvasPt(impl, x, y, -1);
		return new Point2D.Double(pt[0],pt[1]);
	}

	/**
	 * Converts a 2d point in page coordinate system to a
	 * point on canvas.
	 *
	 * @param x x coordinate in page coordinate system.
	 * @param y y coordinate in page coordinate system.
	 * @param pageNumber the page number of the page whose coordinate system the point is expressed in
	 * @return 2D point on canvas that corresponds to a point in page coordinate system.
	 */
	public Point2D.Double convPagePtToCanvasPt(double x, double y, int pageNumber) {
		double[] pt = ConvPagePtToCanvasPt(impl, x, y, pageNumber);
		return new Point2D.Double(pt[0],pt[1]);
	}

	/**
	 * Converts a point on the screen to a point in page coordinate system.
	 *
	 * @param x the x screen position.
	 * @param y the y screen position.
	 * @return 2D point that corresponds to the given point on the screen.
	 */
	public Point2D.Double convScreenPtToPagePt(double x, double y) {
		double[] pt = ConvScreenPtToPagePt(impl, x, y, -1);
		return new Point2D.Double(pt[0],pt[1]);
	}

	/**
	 * Converts a point on the screen to a point in a specified page's coordinate system.
	 *
	 * @param x the x screen position.
	 * @param y the y screen position.
	 * @param pageNumber the page number of the page whose coordinate system the screen point will be transformed into.
	 * @return 2D point that is in the page coordinates system of the given page that corresponds to the given point on the screen.
	 */
	public Point2D.Double convScreenPtToPagePt(double x, double y, int pageNumber) {
		double[] pt = ConvScreenPtToPagePt(impl, x, y, pageNumber);
		return new Point2D.Double(pt[0],pt[1]);
	}

	/**
	 * Converts a point in page coordinate system to a
	 * screen point.
	 *
	 * @param x x coordinate in page coordinate system.
	 * @param y y coordinate in page coordinate system.
	 * @return 2D point on screen that corresponds to a point in page coordinate system.
	 */
	public Point2D.Double convPagePtToScreenPt(double x, double y) {
		double[] pt = ConvPagePtToScreenPt(impl, x, y, -1);
		return new Point2D.Double(pt[0],pt[1]);
	}

	/**
	 * Converts a 2d point in a page coordinate system to a
	 * screen point.
	 *
	 * @param x x coordinate in page coordinate system.
	 * @param y y coordinate in page coordinate system.
	 * @param pageNumber the page number of the page whose coordinate system the point is expressed in.
	 * @return 2D point on screen that corresponds to a point in page coordinate system.
	 */
	public Point2D.Double convPagePtToScreenPt(double x, double y, int pageNumber) {
		double[] pt = ConvPagePtToScreenPt(impl, x, y, pageNumber);
		return new Point2D.Double(pt[0],pt[1]);
	}
	/**
	 * Gets the transformation matrix which transforms points from PDF page 
	 * space to canvas space.
	 * 
	 * @return The device transform.
	 */
	public Matrix2D getDeviceTransform() {
		return Matrix2D.__Create(GetDeviceTransform(impl, -1));
	}
	/**
	 * Gets the transformation matrix which transforms points from the PDF page 
	 * space of the given page to canvas space.
	 * 
	 * @return The device transform.
	 */
	public Matrix2D getDeviceTransform(int page_number) {
		return Matrix2D.__Create(GetDeviceTransform(impl, page_number));
	}

	class ThreadedErrorReportProc implements ErrorReportProc {
		ErrorReportProc proc;
		String last_msg = null;
		ThreadedErrorReportProc(ErrorReportProc proc) { this.proc = proc; }
		public void reportError(final String message, final Object userdata) {
			// The callback is reposted through a zero-delay, one-shot Swing Timer so it runs on
			// the event dispatch thread rather than the native caller's thread.
			ActionListener task = new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						// A message equal to the last one delivered is dropped. Only consecutive
						// repeats are suppressed: A, A, B, A reports A, B, A. last_msg is only
						// touched on the dispatch thread.
						if(!message.equals(last_msg)) {
							last_msg = message;
							proc.reportError(message, userdata);
						}
					}
				};
			Timer timer = new Timer(0, task);
			timer.setRepeats(false);
			timer.start();
		}
	}
	
	/**
	 * Sets the error report callback proc.
	 * <br>
	 * <b>Note:</b> This callback function will happen on the user-thread (the
	 * main GUI thread).
	 */
	public void setErrorReportProc(ErrorReportProc proc, Object user_data) {
		// The returned handle is kept so DestroyRenderData can release it together with the render
		// data.
		error_proc = SetErrorReportProc(impl, new ThreadedErrorReportProc(proc), user_data);
	}
	
	class ThreadedCurrentPageProc implements CurrentPageProc {
		CurrentPageProc proc;
		ThreadedCurrentPageProc(CurrentPageProc proc) { this.proc = proc; }
		public void reportCurrentPage(final int current_page, final int num_pages, final Object data) {
			ActionListener task = new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						proc.reportCurrentPage(current_page, num_pages, data);
					}
				};
			Timer timer = new Timer(0, task);
			timer.setRepeats(false);
			timer.start();
		}
	}

	/**
	 * Sets the current page callback proc.
	 * <br>
	 * <b>Note:</b> This callback function will happen on the user-thread (the 
	 * main GUI thread).
	 */
	public void setCurrentPageProc(CurrentPageProc proc, Object user_data) {
		// The returned handle is kept so DestroyRenderData can release it together with the render
		// data.
		curr_page_proc = SetCurrentPageProc(impl, new ThreadedCurrentPageProc(proc), user_data);
	}

	/**
	 * Gets the width (in pixels) of the canvas, the backing store for all the pages.
	 */
	public double getCanvasWidth() { return GetCanvasWidth(impl); }
	/**
	 * Gets the height (in pixels) of the canvas.
	 */
    public double getCanvasHeight() { return GetCanvasHeight(impl); }
	/**
     * Gets the horizontal scroll position.
     */
    public double getHScrollPos() { return GetHScrollPos(impl); }
    /**
     * Gets the vertical scroll position.
     */
    public double getVScrollPos() { return GetVScrollPos(impl); }
	/**
     * This function is called to reposition the view, usually in response to scrolling.
     * @param delta_x The change in horizontal scroll position in pixels.
     * @param delta_y The change in vertical scroll position in pixels.
     */
    public void onScroll(int delta_x, int delta_y) {
		OnScroll(impl,delta_x, delta_y);
		scrollTo();
	}
    /**
     * Sets the horizontal scroll position.
     */
    public void setHScrollPos(double val) {
		SetHScrollPos(impl,val);
		scrollTo();
	}
    /**
     * Sets the vertical scroll position.
     */
    public void setVScrollPos(double val) {
		SetVScrollPos(impl,val);
		scrollTo();
	}
    /**
     * @return True if the renderer has finished rendering, false otherwise.
     */
    public boolean isFinishedRendering() { return IsFinishedRendering(impl);}
    /**
     * Cancels the current render operation.
     */
    public void cancelRendering() {
        CancelRendering(impl);
	}
	/**
	 * Triggers a redraw of the view.
	 */
    public void update() {
        Update(impl);
	}

    /**
     * Redraws the given region.
     */
    public void update(Rect rect) {
        Update(impl, rect.impl);
	}

	/**
     * Redraws the given annotation on the given page.
     */
    public void update(soldebex.PDF.Annot annot , int page_num) {
        Update(impl, annot.impl, page_num);
	}
	
	/**
	 * @return the width of the render buffer
	 */
	public int getBufferWidth() { return GetBufferWidth(impl);}
	/**
	 * @return the height of the render buffer
	 */
    public int getBufferHeight() { return GetBufferHeight(impl);}
	/**
	 * @return the stride of the render buffer
	 */
    public int getBufferStride() { return GetBufferStride(impl);}

	/**
	 * Dirties the entire document.
	 */
    public void invalidateRect() {
        // Handle 0 stands for the whole document rather than a region.
        InvalidateRect(impl, 0);
	}
	
	/**
     * Dirties the specified region.
     */
    public void invalidateRect(Rect rect) {
        InvalidateRect(impl, rect.impl);
	}

	/**
	 * Sets if annotations should be drawn.
	 * @param draw if annotations should be drawn. 
	 */
    public void setDrawAnnotations(boolean draw) {
        SetDrawAnnotations(impl, draw);
	}
	
	/**
	 * Sets anti-aliasing on or off.
	 *
	 * @param use_aa if anti-aliasing should be enabled.
	 */
	public void setAntiAliasing(boolean use_aa) {
		SetAntiAliasing(impl, use_aa);
		// The buffer is rebuilt so the new setting shows, but only while both dimensions are
		// positive.
		if(width > 0 && height > 0) {
			resize();
		}
	}

	/**
	 * Turns PDFRasterizer's image smoothing mode on.
	 * To turn image smoothing off call setImageSmoothing(false)
	 */
	public void setImageSmoothing() {
		SetImageSmoothing(impl, true);
		if(width > 0 && height > 0) {
			resize();
		}
	}

	/**
	 * Sets PDFRasterizer's image smoothing mode on or off.
	 * @param smoothing_enabled
	 */
	public void setImageSmoothing(boolean smoothing_enabled) {
		SetImageSmoothing(impl, smoothing_enabled);
		if(width > 0 && height > 0) {
			resize();
		}
	}

	/**
	 * Sets if caching should be enabled.
	 * @param caching_enabled
	 */
    public void setCaching(boolean caching_enabled) {
        SetCaching(impl, caching_enabled);
    }
	
	/**
	 * Sets PDFRasterizer's rasterizer type (type 0 when true, type 1 otherwise).
	 */
	public void setRasterizer(boolean type_high_quality) {
		// true selects type 0, false selects type 1.
		SetRasterizerType(impl, type_high_quality?0:1);
		if(width > 0 && height > 0) {
			resize();
		}
	}

	public void setGamma(double exp) {
		SetGamma(impl,exp);
	}
	
	/**
	 * Sets the optional content (OCG) context to be used during rendering.
	 */
    public void setOCGContext(soldebex.PDF.OCG.Context ctx) throws PDFNetException {
    	// null is passed as handle 0.
    	if(ctx == null) SetOCGContext(impl,0);
    	else SetOCGContext(impl, ctx.__GetHandle());
    }
    
	/**
	 * Gets the optional content (OCG) context currently used during rendering.
	 */
    public Context getOCGContext()  throws PDFNetException {
    	// The view is passed as owner so it stays reachable while the context is in use.
    	return Context.__Create(GetOCGContext(impl), this);
    }
    
	/**
	 * Returns the current mouse mode.
	 */
	public int getToolMode() {return tool_mode;}
	
	/**
	 * Selects the text region inside an implicit quadrilateral 
	 * defined by two points.
	 * @return true if text was selected.
	 */
	public boolean selectByRect(double x1, double y1, double x2, double y2) {
		return SelectByRect(impl, x1,y1,x2,y2);
	}
	public boolean selectByStruct(double x1, double y1, double x2, double y2) {
		return SelectByStruct(impl, x1,y1,x2,y2);
	}
	public boolean selectByHighlights(Highlights highlights) {
		return SelectyByHighlights(impl,highlights.impl);
	}
	
	public void selectAll() {SelectAll(impl);}
	
	/**
	 * Finds text on all pages.
	 * @return true if text was highlighted.
     */
	public boolean findText(String expression, 
							boolean match_case, boolean match_whole_word,
							boolean reg_expr, boolean ignore_highlighted) {
		return FindText(impl, expression, match_case, match_whole_word, reg_expr,ignore_highlighted);
	}
	
	/**
	 * @return true if text has been selected. You can use HasSelectionOnPage()
	 * to check if selection is on a particular page.
	 */
	public boolean hasSelection() {
		return HasSelection(impl);
	}
	public void clearSelection() {ClearSelection(impl);}
	
	public Selection getSelection(int page_number) {
		// The selection keeps this view as its owner so the view stays reachable while the
		// selection is used.
		return new Selection(GetSelection(impl,page_number), this);
	}
	public int GetSelectionBeginPage() {return GetSelectionBeginPage(impl);}
	public int GetSelectionEndPage() {return GetSelectionEndPage(impl);}
	public boolean HasSelectionOnPage(int page_num) {return HasSelectionOnPage(impl, page_num);}

	/**
	 * Sets whether to draw a border around each page or not.
	 * @param draw_border Specifies whether the border should be drawn.
	 */
	public void setPageBorderVisibility(boolean draw_border) {
		SetPageBorderVisibility(impl, draw_border);
	}
	
	/**
	 * Sets the default page color. This color is used to fill page when
	 * rendering transparent PDFs
	 */
	public void setDefaultPageColor(byte r, byte g, byte b) { 
		// Bytes are treated as unsigned 0-255 channel values
		setDefaultPageColor(new Color(r & 0xFF, g & 0xFF, b & 0xFF));
	}
	
	/**
	 * Sets the default page color. This color is used to fill page when
	 * rendering transparent PDFs
	 */
	public void setDefaultPageColor(Color c) { 
		// Channel values 0-255 are cast to byte, so values above 127 wrap to negative with the
		// same bits. Example: 200 becomes -56.
		SetDefaultPageColor(impl, (byte)c.getRed(), (byte)c.getGreen(), (byte)c.getBlue());
		// The viewport and its enclosing container take the page color, so the area around the
		// pages matches it.
		if(getParent() instanceof javax.swing.JViewport) {
			((javax.swing.JViewport)getParent()).getParent().setBackground(c);
			getParent().setBackground(c);
		}
	}
	/**
	 * Sets the default background color.
	 */
	public void setBackgroundColor(byte r, byte g, byte b) { 
		SetBackgroundColor(impl, r, g, b);
	}
	/**
	 * This override sends the color to the native background and does not call the Swing setter.
	 */
	public void setBackground(Color color) {
		setBackgroundColor((byte)color.getRed(), 
						   (byte)color.getGreen(), 
						   (byte)color.getBlue());
	}
	
	public void setHorizontalAlign(int hor_align) {
		SetHorizontalAlign(impl,hor_align);
	}
	public void setVerticalAlign(int vert_align) {
		SetVerticalAlign(impl,vert_align);
	}

	/**
     * Sets the spacing around pages.
     *
     * @param top_spacing spacing above pages
     * @param bottom_spacing spacing below pages
     * @param left_spacing spacing left of pages
     * @param right_spacing spacing right of pages
     */
    public void setPageSpacing(int top_spacing, int bottom_spacing, 
							   int left_spacing, int right_spacing) {
        SetPageSpacing(impl, top_spacing, bottom_spacing, left_spacing, right_spacing);
	}
	
	// Turns progressive rendering on or off (applied to the render data, not the view).
	public void setProgressiveRendering(boolean enabled) {
		// Applies to the render data handle, not the view handle.
		SetProgressiveRendering(render_data, enabled);
	}

	/**
	 * The method returns the current rotation.
	 */
	public int getRotation() throws PDFNetException {
		return GetRotation(impl);
	}

	private static native void Destroy(long impl);
	private static native void DestroyRenderData(long render_data, long error_proc, long curr_page_proc);

    private static native void SetPageViewMode(long impl, int view_mode);
    private static native int GetPageViewMode(long impl);
    private static native void SetPagePresentationMode(long impl, int mode);
    private static native int GetPagePresentationMode(long impl);
    private static native int GetCurrentPage(long impl);
    private static native int GetPagesCount(long impl);
    private static native boolean GotoFirstPage(long impl);
    private static native boolean GotoLastPage(long impl);
    private static native boolean GotoNextPage(long impl);
    private static native boolean GotoPreviousPage(long impl);
    private static native boolean SetCurrentPage(long impl, int page_number);
    private static native boolean ShowRect(long impl,int page_number, long rect_impl);
    private static native double GetZoom(long impl);
    private static native boolean SetZoom(long impl, double zoom);
    private static native boolean SetZoom(long impl, int x, int y, double factor);
    private static native void RotateClockwise(long impl);
    private static native void RotateCounterClockwise(long impl);
    private static native int GetPageNumberFromScreenPt(long impl, double x, double y);
	private static native double[] ConvScreenPtToCanvasPt(long impl, double x, double y); 
	private static native double[] ConvCanvasPtToScreenPt(long impl, double x, double y); 
    private static native double[] ConvCanvasPtToPagePt(long impl, double x, double y, int page_num); 
    private static native double[] ConvPagePtToCanvasPt(long impl, double x, double y, int page_num); 
    private static native double[] ConvScreenPtToPagePt(long impl, double x, double y, int page_num); 
    private static native double[] ConvPagePtToScreenPt(long impl, double x, double y, int page_num); 
    private static native long GetDeviceTransform(long impl, int page_number);
	private static native long SetErrorReportProc(long impl, ErrorReportProc proc, Object user_data);
	private static native long SetCurrentPageProc(long impl, CurrentPageProc proc, Object user_data);

	private static native double GetCanvasWidth(long impl); 		// Gets the width (in pixels) of the canvas, the backing store for all the pages.
    private static native double GetCanvasHeight(long impl);
    private static native double GetHScrollPos(long impl);
    private static native double GetVScrollPos(long impl);	
    private static native void OnScroll(long impl, int horiz_diff, int vert_diff);
    private static native void SetHScrollPos(long impl, double pos);
    private static native void SetVScrollPos(long impl, double pos);	
    private static native boolean IsFinishedRendering(long impl);
    private static native void CancelRendering(long impl);
    private static native void Update(long impl);
    private static native void Update(long impl, long rect_impl);
    private static native void Update(long impl, long annot_impl, int page_num);
    private static native int GetBufferWidth(long impl);
    private static native int GetBufferHeight(long impl);
    private static native int GetBufferStride(long impl);
    private static native void InvalidateRect(long impl, long rect_impl);
    private static native void SetDrawAnnotations(long impl, boolean draw);
    private static native void SetAntiAliasing(long impl, boolean use_aa);
    private static native void SetImageSmoothing(long impl, boolean smoothing_enabled);
    private static native void SetCaching(long impl, boolean caching_enabled);
    private static native void SetGamma(long impl, double exp);
    private static native void SetOCGContext(long impl, long ctx_impl);
    private static native long GetOCGContext(long impl);
    
    private static native void SetRasterizerType(long impl, int type);
    
    private static native int GetToolMode(long impl);
	private static native boolean SelectByRect(long impl, double x1, double y1, double x2, double y2);
	private static native boolean SelectByStruct(long impl, double x1, double y1, double x2, double y2); 
	private static native boolean SelectyByHighlights(long impl, long highlights);
	private static native void SelectAll(long impl);
	private static native boolean FindText(long impl, String pattern, boolean match_case, boolean whole_word, boolean reg_expr, boolean ignore_highlighted);
	private static native boolean HasSelection(long impl); 		
	private static native void ClearSelection(long impl);
	private static native long GetSelection(long impl,int pageNum);
	private static native int GetSelectionBeginPage(long impl);
	private static native int GetSelectionEndPage(long impl);
	private static native boolean HasSelectionOnPage(long impl, int pageNum); 		

    private static native void SetPageBorderVisibility(long impl, boolean draw); 		// Sets whether to draw a border around each page or not. 
    private static native void SetDefaultPageColor(long impl, byte r, byte g, byte b);	// Sets the default page color. This color is used to fill page when rendering transparent PDFs.
	private static native void SetBackgroundColor(long impl, byte r, byte g, byte b);	// Sets the default background color.
	private static native void SetHorizontalAlign(long impl,int hor_align);
	private static native void SetVerticalAlign(long impl,int vert_align);
	private static native void SetPageSpacing(long impl, int top_spacing, int bottom_spacing, 
											  int left_spacing, int right_spacing);

	private static native void SetProgressiveRendering(long render_data, boolean enabled);

	private static native int GetRotation(long impl);
	
	private native long[] PDFViewCreate(ViewCallback callback);
	private static native void UpdateData(long impl, int[] data, int offset_x, int offset_y);//updates the data array.
	private static native void OnSize(long impl, int width, int height, int stride);
	private static native void SetDoc(long impl, long pdfdoc_impl);
	
	/**
	 * Scroll step in pixels, used for unit and block increments.
	 */
	private static int maxUnitIncrement=10;
	private Dimension pref_size=new Dimension(0,0);

	public void setPreferredSize(java.awt.Dimension d) {
		// The size comes from the canvas and never shrinks below the previous preferred size.
		pref_size.setSize(
			Math.max(pref_size.width, getInt(GetCanvasWidth(impl))),
			Math.max(pref_size.height, getInt(GetCanvasHeight(impl)))
			);
		super.setPreferredSize(pref_size);
		if(getParent() instanceof JViewport) ((JViewport)getParent()).setViewSize(pref_size);
	}
	
	//sets the preferred size to the current buffer size
	public void setPreferredSize(int width, int height){
		pref_size.setSize(this.width, this.height);
		super.setPreferredSize(pref_size);
		if(getParent() instanceof JViewport) ((JViewport)getParent()).setViewSize(pref_size);
	}

	//forces the preferred size to be the CanvasSize
	public Dimension getPreferredSize() {
		// Each call overwrites and returns the shared pref_size, so callers holding the result see
		// later updates.
		pref_size.setSize(getInt(GetCanvasWidth(impl)), getInt(GetCanvasHeight(impl)));
		return pref_size;
	}
	
	//Forces the preferred viewport size to be the set dimensions
	public Dimension getPreferredScrollableViewportSize() {
		// Returns the same object as getPreferredSize, reflecting whatever size was computed last.
		return pref_size;
	}

	public int getScrollableUnitIncrement(Rectangle vis, int orient, int dir){
		int current=0;
		if(orient==javax.swing.SwingConstants.HORIZONTAL) current=vis.x;//to scroll to left
		else current=vis.y;//to scroll to top

		if(dir<0){//scrolling up or left
			// Scrolling snaps to multiples of maxUnitIncrement. Backward from 37 moves 7, and
			// backward from 40 moves a full 10.
			int rv=current-((current/maxUnitIncrement)*maxUnitIncrement);
			return rv==0?maxUnitIncrement:rv;
		}else return (current/maxUnitIncrement+1)*maxUnitIncrement-current;//scrolling down or right
	}
	public int getScrollableBlockIncrement(Rectangle vis,int orient, int dir){

		// A block step keeps one unit of overlap. Example: a visible height of 500 scrolls 490.
		if(orient==javax.swing.SwingConstants.HORIZONTAL) return vis.width-maxUnitIncrement;
		else return vis.height-maxUnitIncrement;
	}

	public boolean getScrollableTracksViewportWidth(){
		// The width is tracked, so no horizontal bar appears, when the viewport is wider than the
		// canvas or any fit mode is active.
		if(getParent() instanceof JViewport)
			return ((JViewport)getParent()).getWidth()>getPreferredSize().width
					||getPageViewMode()!=PDFView.e_zoom;
		else return false;
	}

	public boolean getScrollableTracksViewportHeight(){
		// The height is tracked only when the viewport is at least as tall as the canvas.
		if(getParent() instanceof JViewport)
			return ((JViewport)getParent()).getHeight()>=getPreferredSize().height;
		else return false;
	}
	
	/**
	 * @see javax.swing.JComponent#update(java.awt.Graphics graphics)
	 */
	public void update(java.awt.Graphics g) {
		// Paints straight from the render buffer.
		paintComponent(g);
	}

	/**
	 * Rounds half up. Example: 599.5 becomes 600, and -0.5 becomes 0.
	 */
	private int getInt(double val){return (int)Math.round(val);}

	static native int SelectionGetPageNum(long impl);
	static native double[] SelectionGetQuads(long impl);
	static native String SelectionGetAsUnicode(long impl);
	static native String SelectionGetAsHtml(long impl);
	
	/**
	 * Each Selection wraps a native selection handle and holds its owner in ref.
	 */
	public class Selection
	{
		long impl;
		Object ref;
		
		public int getPageNum() {return SelectionGetPageNum(impl);}
		public double[] getQuads() {return SelectionGetQuads(impl);}
		public String getAsUnicode() {return SelectionGetAsUnicode(impl);}
		public String getAsHtml() {return SelectionGetAsHtml(impl);}
		
		Selection(long impl, Object ref) {
			this.impl = impl;
			this.ref = ref;
		}
	}

}
