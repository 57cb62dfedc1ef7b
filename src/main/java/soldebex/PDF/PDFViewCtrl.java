/*
 * Shows a document that native code renders, as a scrollable Swing component. PDFViewCtrlCreate
 * makes two native handles, stored in impl and render_data, and nearly every public method
 * forwards to a static native method that takes impl. paintComponent copies the native frame
 * buffer into an ARGB BufferedImage on each pass, and rebuilds both buffers through resize when
 * the visible area changes size. Mouse, wheel and key listeners turn input into native scroll and
 * selection calls according to tool_mode. Handlers given to the native setters are wrapped so that
 * each event reaches the Swing event thread through a one-shot, zero-delay timer.
 */
package soldebex.PDF;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.MemoryImageSource;
import java.util.LinkedList;

import javax.swing.JComponent;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import soldebex.Common.Matrix2D;
import soldebex.Common.PDFNetException;
import soldebex.SDF.SDFDoc;

/** <pre>
 * The PDFViewCtrl class is a Swing panel that is capable of displaying PDF documents.</pre>
 * <pre>
 * For example, the PDF document can displayed as follows:
 * <code>
 * PDFDoc  doc = new PDFDoc( &quot;document.pdf&quot; );<br/>
 * doc.initSecurityHandler();<br/>
 * soldebex.PDF.PDFViewCtrl  pdfctrl = new soldebex.PDF.PDFViewCtrl();<br/>
 * pdfctrl.setDoc( doc );<br/>
 * pdfctrl.setSize( 600,800 );<br/>
 * pdfctrl.update();<br/>
 * JFrame frame = new JFrame(&quot;PDFViewCtrl Implementation&quot;);<br/>
 * frame.getContentPane().add( pdfctrl );<br/>
 * frame.pack();<br/>
 * frame.show();
 * </code></pre>
 */
public class PDFViewCtrl extends JComponent implements __Delete, Scrollable
{
	/**
	 * Image drawn by paintComponent; data is its backing int array, so the two are always replaced
	 * together in resize.
	 */
	BufferedImage display;
	MemoryImageSource source;
	public PDFViewCtrl ()
	{
		// Starts with a 600-pixel-wide buffer; height is 1 until the first resize measures the
		// visible area.
		this(600);
	}
	/**
	 * Chooses how drags and releases are handled; rectangle text selection is the default. Only
	 * e_pan, e_text_rect_select and e_text_struct_select have cases below, so any other value,
	 * e.g. e_custom, makes the mouse switches do nothing.
	 */
	int tool_mode=e_text_rect_select;
	/**
	 * Component coordinates of the last mouse press, the fixed corner for panning and selection.
	 */
	int click_x=0,click_y=0;
	/**
	 * Latest pointer position during a drag or release; with click_x/click_y it spans the
	 * selection rectangle.
	 */
	int pos_x=0,pos_y=0;
	/**
	 * True from press to release; paintComponent draws the dashed outline only while it is set.
	 */
	boolean selected=false;
	//The Cordinate of Document corresponds to ScrollPane at position (0,0)
	int h=0,v=0;
	/**
	 * h and v hold the negated native scroll position captured at mouse press, which the pan
	 * formula in mouseDragged adds back.
	 */
	public int getH(){return h;}
	public int getV(){return v;}
	public void setH(int h){this.h=h;}
	public void setV(int v){this.v=v;}
	/**
	 * Created at the end of the constructor around this control; layout-changing methods refresh
	 * it and scrollRectToVisible reads its bars. It is still null while the constructor runs,
	 * which is why resize and setZoom test for null.
	 */
	PDFViewScrollPane scrollpane;
	/**
	 * Refreshes first so the bars match the current canvas size before the pane is handed out.
	 */
	public PDFViewScrollPane getViewPane()
	{
		scrollpane.refresh();
		return scrollpane;
	}
	/**
	 * Takes effect from the next mouse event; the value is not checked.
	 */
	public void setToolMode(int tool)
	{
		tool_mode=tool;
	}
	public PDFViewCtrl (int init_width) {
		// The native create returns two handles: element 0 drives the viewer (impl) and element 1
		// holds render state (render_data), which is freed separately by DestroyRenderData.
		long[] impls = PDFViewCtrlCreate(new ViewCallback());
		impl = impls[0];
		render_data = impls[1];

		addMouseMotionListener( new MouseMotionAdapter(){
			public void mouseDragged(MouseEvent e) {
				pos_x=e.getX();pos_y=e.getY();
				switch(tool_mode)
				{
				case e_pan:
					// The scroll target works out to the scroll position at press plus the
					// pointer's travel back toward the press point. Example: scroll 100 at press,
					// so h = -100; pressed at x 50 and dragged to 30 gives 50 - (30 - 100) = 120,
					// moving the content 20 px with the pointer. Negative targets clamp to 0.
					scrollTo(Math.max(0,click_x - (e.getX()+getH())), Math.max(0,click_y - (e.getY()+getV())));
					break;
				case e_text_rect_select:
					// Each drag event rebuilds the selection from the press point to the pointer,
					// so the old one is cleared first. Both points are offset by the component's
					// position in its parent before reaching native code.
					clearSelection();
					selectByRect(click_x+getX(), click_y+getY(), pos_x+getX(), pos_y+getY());
					// Repaint so the new selection and the XOR outline appear.
					repaint();
					break;
				case e_text_struct_select:
					clearSelection();
					// Same rebuild as the rectangle case, but using structural selection.
					selectByStruct(click_x+getX(), click_y+getY(), pos_x+getX(), pos_y+getY());
					repaint();
					break;
				}
			}
		});

		this.addMouseListener(new MouseAdapter(){
			public void mouseReleased(MouseEvent e){
				pos_x=e.getX();pos_y=e.getY();
				// Clearing the flag stops paintComponent from drawing the outline once the button
				// is up.
				selected=false;
				switch(tool_mode)
				{
				case e_pan:
					// Re-captures the scroll position so a later drag starts from where this pan
					// ended.
					setH(((int)getHScrollPos())*-1);
					setV(((int)getVScrollPos())*-1);
					break;
				case e_text_rect_select:
					clearSelection();
					// The final selection uses the release point, so it matches the last drag even
					// if no drag event arrived at that position.
					selectByRect(click_x+getX(), click_y+getY(), pos_x+getX(), pos_y+getY());
					repaint();
					break;
				case e_text_struct_select:
					clearSelection();
					selectByStruct(click_x+getX(), click_y+getY(), pos_x+getX(), pos_y+getY());
					repaint();
					break;
				}
			}
			public void mousePressed(MouseEvent e){
				// Any press drops the current selection, even in pan mode.
				clearSelection();
				repaint();
				// Negated scroll position used by the pan formula; it must be taken before the
				// drag begins.
				setH(((int)getHScrollPos())*-1);
				setV(((int)getVScrollPos())*-1);
				click_x=e.getX();
				click_y=e.getY();
				pos_x=e.getX();pos_y=e.getY();
				// Set in every mode, but paintComponent draws the outline only for
				// e_text_rect_select.
				selected=true;
			}
		});
		addMouseWheelListener( new MouseAdapter(){
			public void mouseWheelMoved( MouseWheelEvent event )
			{
				// Wheel units times the vertical unit increment, which snaps to the 10-pixel grid.
				// Example: visible y 23 gives a unit of 7, so 3 wheel units scroll 21 px; negative
				// units scroll up.
				onScroll(0, event.getUnitsToScroll()*getScrollableUnitIncrement(getVisibleRect(), SwingConstants.VERTICAL, 1));
			}
		});
		this.addKeyListener( new KeyAdapter()
		                     {
			public void keyPressed( KeyEvent event ){
				final int kc = event.getKeyCode();
				if( kc == KeyEvent.VK_DOWN )
				{
					// Arrow keys scroll by one unit increment along their axis.
					onScroll(0, getScrollableUnitIncrement(getVisibleRect(), SwingConstants.VERTICAL,1 ));

				}
				else if( kc == KeyEvent.VK_UP )
				{
					onScroll(0, -1*getScrollableUnitIncrement(getVisibleRect(), SwingConstants.VERTICAL,1 ));
				}
				else if( kc == KeyEvent.VK_LEFT )
				{
					onScroll(-1*getScrollableUnitIncrement(getVisibleRect(),SwingConstants.HORIZONTAL,1), 0);
				}
				else if( kc == KeyEvent.VK_RIGHT )
				{
					onScroll(getScrollableUnitIncrement(getVisibleRect(),SwingConstants.HORIZONTAL,1), 0);
				}
				else if( kc == KeyEvent.VK_PAGE_UP )
				{
					// Page keys move by the visible height minus one unit increment, so a strip of
					// the old view stays on screen. Example: height 500 and y 40 give a unit of
					// 10, so the move is 490 px.
					onScroll(0, -1*(getVisibleRect().height-getScrollableUnitIncrement(getVisibleRect(),SwingConstants.VERTICAL,1)));
				}
				else if( kc == KeyEvent.VK_PAGE_DOWN )
				{
					onScroll(0, (getVisibleRect().height-getScrollableUnitIncrement(getVisibleRect(),SwingConstants.VERTICAL,1)));
				}
			}

		});
		// Height 1 keeps the first BufferedImage valid before any size is known; stride is width
		// times 4 bytes per pixel.
		this.width = init_width;
		this.height = 1;
		this.stride = this.width * 4;
		// Callback handles stay zero until their setters run; destroy and finalize pass them all
		// to DestroyRenderData.
		error_proc = 0;
		curr_page_proc = 0;
		findtext_proc = 0;
		thumb_async_proc = 0;
		request_render_worker_proc = 0;

		display = new BufferedImage(this.width, this.height, BufferedImage.TYPE_INT_ARGB);
		// GetBuffer writes pixels into this array in place, so it must be taken again whenever
		// display is replaced.
		data = ((DataBufferInt)display.getRaster().getDataBuffer()).getData();

		this.addAncestorListener(new AncestorListener(){
			public void ancestorAdded(AncestorEvent e){
				// Once the component joins a hierarchy, pages default to white; the same call also
				// colors a surrounding viewport.
				setDefaultPageColor(Color.WHITE);
			}

			public void ancestorMoved(AncestorEvent e){
				// Only the native buffer is told of the new size here; the Java image is rebuilt
				// when paintComponent sees a changed visible size.
				Rectangle rect = getVisibleRect(); // PDFViewCtrl size.

				// An empty visible area keeps the previous width and height, so OnSize never
				// receives zero.
				if (rect.width > 0 && rect.height > 0) { // Resize only if needed.
					width = rect.width;
					height = rect.height;
					stride = width * 4; // TODO: use getScanLineStride to support different buffer types.
				}

				OnSize(impl, width, height, stride, true);
			}

			public void ancestorRemoved(AncestorEvent e){}
		});
		this.setDoubleBuffered(true);
		// Built last so the pane wraps a control whose listeners and buffers already exist.
		scrollpane = new PDFViewScrollPane(PDFViewCtrl.this);
	}

	public void setDoc(PDFDoc ref) {
		// The native viewer gets the document's handle, while ref keeps the Java object for
		// getDoc.
		SetDoc(impl, ref.__GetHandle());
		// Reset to 1 so that, if the control is not yet visible, the buffer height does not carry
		// over from the previous document.
		this.height = 1;
		this.ref = ref;
		resize();
		scrollpane.refresh();
	}

	/**
	 * Rebuilds the native and Java buffers from the visible area. The native OnSize runs first so
	 * the canvas size is current; then the image and data array are remade at the same size, the
	 * preferred size is taken from the canvas, and scrollTo re-applies the clamped native scroll
	 * position, which repaints or moves the bars.
	 */
	private void resize() {
		Rectangle rect = getVisibleRect(); // PDFViewCtrl size.
		if (rect.width > 0 && rect.height > 0) {
			width = rect.width;
			height = rect.height;
			stride = width * 4; // TODO: use getScanLineStride to support different buffer types.
		}

		OnSize(impl, width, height, stride, true);
		display = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		data = ((DataBufferInt)display.getRaster().getDataBuffer()).getData();
		setPreferredSize();
		revalidate();
		scrollTo();
		if( scrollpane != null )
			scrollpane.refresh();
	}

	private void setPreferredSize()
	{
		// Native canvas sizes are doubles, rounded through getInt.
		setPreferredSize(getInt(GetCanvasWidth(impl)), getInt(GetCanvasHeight(impl)));
	}
	/**
	 * Last visible size seen by paintComponent; it starts at 0x0, so the first paint with a real
	 * area resizes instead of drawing.
	 */
	Dimension visible_size = new Dimension();

	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		Rectangle cur_visible_size = getVisibleRect();
		// A size change only resizes on this pass; the resize path ends in scrollTo, which
		// repaints or moves the bars, and drawing happens on that later pass.
		if(!cur_visible_size.getSize().equals(visible_size))
		{
			visible_size.setSize(cur_visible_size.width, cur_visible_size.height);
			resize();
		}
		else
		{
			// Refills data with width times height pixels from the native buffer.
			GetBuffer(impl, data);
			// Scan size width means row i of the pixel array starts at i times width.
			display.setRGB(0, 0, width, height, data, 0, width);
			g.drawImage(display, 0, 0, width, height, this);

			if (selected && tool_mode==e_text_rect_select){
				// XOR mode keeps the outline visible on any page color.
				g.setXORMode( Color.YELLOW);
				if (g instanceof Graphics2D) {
					((Graphics2D)g).setStroke(
					    new BasicStroke( 1.0f, BasicStroke.CAP_ROUND
					                     , BasicStroke.JOIN_ROUND, 1.0f
					                     , new float[]{2.0f}, 0.0f
					                   )
					);
				}
				// Min and abs normalise the rectangle so dragging up or left works. Example: press
				// (80,60), pointer (20,100) gives a 60x40 outline at (20,60).
				g.drawRect( Math.min(click_x,pos_x), Math.min(click_y,pos_y),
				            Math.abs(pos_x-click_x), Math.abs(pos_y-click_y) );
			}
		}
	}

	/**
	 * Thread that last ran clearList; finalize looks up that thread's queue in destroy_map.
	 */
	private Thread thread;
	private PDFDoc ref;

	/**
	 * Size of the pixel buffer in pixels, kept in step with OnSize; stride is the row length in
	 * bytes, width times 4.
	 */
	int width, height, stride;

	/**
	 * The larger of the rounded canvas width and the buffer width. Example: canvas 1234.6 and
	 * buffer 800 give 1235, so layouts see the whole canvas.
	 */
	public int getWidth()
	{
		return Math.max(getInt(GetCanvasWidth(impl)), width);
	}
	public int getHeight()
	{
		return Math.max(getInt(GetCanvasHeight(impl)),height);
	}

	/**
	 * Width comes from the buffer, but height from getHeight, the larger of canvas and buffer.
	 */
	public Dimension getSize(Dimension rv)
	{
		rv.setSize(width, getHeight());
		return rv;
	}

	/**
	 * While impl is still live, the object is not destroyed here; it is appended to the queue of
	 * the thread recorded by clearList, under the map's lock and then the queue's lock, and that
	 * thread calls destroy when it next runs clearList. With no queue registered nothing is
	 * queued. render_data is freed right away in either case.
	 */
	protected void finalize() throws Throwable
	{
		// Destroy any native objects.
		if (impl != 0)
		{
			Object map_val;
			LinkedList destroy_q;
			synchronized (__DelayDelete.destroy_map)
			{
				map_val = __DelayDelete.destroy_map.get(thread);
			}
			if (map_val != null)
			{
				synchronized (map_val)
				{
					destroy_q = (LinkedList)map_val;
					destroy_q.add(this);
				}
			}
		}

		if (render_data != 0)
		{
			DestroyRenderData(render_data, error_proc, curr_page_proc, findtext_proc, thumb_async_proc, request_render_worker_proc);
			// Zeroing the handles means a later destroy call skips DestroyRenderData.
			render_data = 0;
			error_proc = 0;
			curr_page_proc = 0;
			findtext_proc = 0;
			thumb_async_proc = 0;
			request_render_worker_proc = 0;
		}
	}
	/**
	 * Records the calling thread as this object's owner. If that thread already has a queue, every
	 * queued object is destroyed in insertion order; otherwise an empty queue is registered so
	 * that later finalizers have somewhere to queue.
	 */
	protected void clearList()throws PDFNetException
	{
		thread = Thread.currentThread();
		Object map_val;
		LinkedList destroy_q;
		synchronized (__DelayDelete.destroy_map)
		{
			map_val = __DelayDelete.destroy_map.get(thread);
		}
		if (map_val != null)
		{
			synchronized (map_val)
			{
				destroy_q = (LinkedList)map_val;
				while (!destroy_q.isEmpty())
				{
					((__Delete)destroy_q.removeFirst()).destroy();
				}
			}
		}
		else
		{
			destroy_q = new LinkedList();
			synchronized (__DelayDelete.destroy_map)
			{
				__DelayDelete.destroy_map.put(thread, destroy_q);
			}
		}
	}

	/**
	 * This is the destructor and free up the Memory.
	 */
	public void destroy() {
		// Each handle is freed at most once and then zeroed, so a second call does nothing.
		if (impl != 0) {
			Destroy(impl);
			impl = 0;
		}
		if (render_data != 0) {
			// The callback handles returned by the native setters go along with render_data, and
			// all of them are reset to zero.
			DestroyRenderData(render_data, error_proc, curr_page_proc, findtext_proc, thumb_async_proc, request_render_worker_proc);
			render_data = 0;
			error_proc = 0;
			curr_page_proc = 0;
			findtext_proc = 0;
			thumb_async_proc = 0;
			request_render_worker_proc = 0;
		}
	}

	public PDFDoc getDoc(){
		return ref;
	}

	public void docLock(boolean readOnly)
	{
		// docLock/docUnlock use the full lock and the Read variants the read lock; the try forms
		// pass delay as the native wait in milliseconds and return its result.
		DocLock(impl, readOnly);
	}

	public void docUnlock()
	{
		DocUnlock(impl);
	}

	public boolean docTryLock(int delay)
	{
		return DocTryLock(impl, delay);
	}

	public void docLockRead()
	{
		DocLockRead(impl);
	}

	public void docUnlockRead()
	{
		DocUnlockRead(impl);
	}

	public boolean docTryLockRead(int delay)
	{
		return DocTryLockRead(impl, delay);
	}

	/**
	 * Layout-changing calls share one sequence: native change, preferred size from the new canvas,
	 * revalidate, re-apply the scroll position, then refresh the scroll pane.
	 */
	public void setPageViewMode( int pageviewmode )
	{
		// Values are the e_fit_page to e_zoom constants.
		SetPageViewMode( impl, pageviewmode);
		setPreferredSize();
		revalidate();
		scrollTo();
		scrollpane.refresh();
	}

	public int getPageViewMode()
	{
		return GetPageViewMode(impl);
	}

	public void setPagePresentationMode( int pagepresmode )
	{
		// Values are the e_single_page to e_facing_continuous_cover constants.
		SetPagePresentationMode( impl, pagepresmode );
		setPreferredSize();
		revalidate();
		scrollTo();
		scrollpane.refresh();
	}

	public int getPagePresentationMode()
	{
		return GetPagePresentationMode(impl);
	}

	public void setColorPostProcessMode( int mode )
	{
		// Values are e_postprocess_none or e_postprocess_invert.
		SetColorPostProcessMode( impl, mode );
	}

	public int getColorPostProcessMode()
	{
		return GetColorPostProcessMode(impl);
	}

	public int getCurrentPage()
	{
		return GetCurrentPage(impl);
	}

	public int getPageCount()
	{
		return GetPagesCount(impl);
	}

	void scrollTo(){
		// Reads the native scroll position, rounds it, clamps negatives to 0 and applies it again;
		// called after each change that can move the view.
		scrollTo(Math.max(getInt(GetHScrollPos(impl)),0),Math.max( getInt(GetVScrollPos(impl)),0));
	}
	void scrollTo(int x, int y)
	{
		// The rectangle takes the buffer's size, but only its origin reaches native code.
		scrollRectToVisible(new Rectangle(x, y, width, height));
	}
	/**
	 * Sets the native scroll position to the rectangle's origin and ignores its size. If both
	 * scroll bars are within one unit increment of the new position, only a repaint is needed;
	 * otherwise the bars are moved. Example: bar at 100, native 104, unit 6: 4 < 6 repaints.
	 */
	public void scrollRectToVisible(Rectangle rect)
	{
		SetHScrollPos(impl, rect.getX());
		SetVScrollPos(impl, rect.getY());
		if( scrollpane == null )
			repaint();
		else{
			if( Math.abs( scrollpane.hbar.getValue()
			              - getHScrollPos() ) < getScrollableUnitIncrement(getVisibleRect(), SwingConstants.HORIZONTAL, 1 ) &&
			    Math.abs( scrollpane.vbar.getValue() - getVScrollPos() )
			    < getScrollableUnitIncrement(getVisibleRect(), SwingConstants.VERTICAL, 1 ) )
			{
				repaint();
			}else
			{
				scrollpane.updateScrollbarValue();
			}
		}
	}
	protected void movePanel( int diff_X, int diff_Y ){
	}
	public boolean gotoFirstPage()
	{

		// Page navigation moves only the native scroll position; scrollTo carries it over to Swing
		// before the native result is returned.
		boolean return_value = GotoFirstPage(impl);
		scrollTo();
		return return_value;
	}

	public boolean gotoLastPage()
	{
		boolean return_value = GotoLastPage(impl);
		scrollTo();
		return return_value;
	}

	public boolean gotoNextPage()
	{
		boolean return_value = GotoNextPage(impl);
		scrollTo();
		return return_value;
	}

	public boolean gotoPreviousPage()
	{
		boolean return_value = GotoPreviousPage(impl);
		scrollTo();
		return return_value;
	}

	public boolean setCurrentPage(int page_num)
	{
		boolean return_value = SetCurrentPage(impl, page_num);
		scrollTo();
		return return_value;
	}

	public boolean showRect(int page_num, Rect rect)
	{
		return ShowRect(impl, page_num, rect.impl);
	}

	public double getZoom()
	{
		return GetZoom(impl);
	}
	public boolean setZoom( double zoom )
	{
		// The true argument is passed as the native is_final flag.
		boolean return_value = SetZoom(impl, zoom, true);
		setPreferredSize();
		revalidate();
		scrollTo();
		if( scrollpane != null )
			scrollpane.refresh();

		return return_value;
	}

	public boolean setZoom(int page_num, int page_offset, double zoom)
	{
		// Page-anchored zoom; the page number and offset go straight to native code.
		boolean return_value = SetZoom(impl, page_num, page_offset, zoom, true);
		setPreferredSize();
		revalidate();
		scrollTo();
		return return_value;
	}

	public boolean smartZoom(int page_number, int n_taps)
	{
		// n_taps is passed unchanged to native code.
		boolean return_value = SmartZoom(impl, page_number, n_taps);
		setPreferredSize();
		revalidate();
		scrollTo();
		scrollpane.refresh();
		return return_value;
	}

	public void rotateClockwise()
	{
		RotateClockwise(impl);
		setPreferredSize();
		revalidate();
		scrollTo();
		scrollpane.refresh();
	}

	public void rotateCounterClockwise()
	{
		RotateCounterClockwise(impl);
		setPreferredSize();
		revalidate();
		scrollTo();
		scrollpane.refresh();
	}

	public int getPageNumberFromScreenPt(double x, double y)
	{
		return GetPageNumberFromScreenPt(impl, x, y);
	}

	public Point2D.Double convScreenPtToCanvasPt(double screen_x, double screen_y)
	{
		// Each conversion receives a two-element array, x then y, from native code and wraps it in
		// a Point2D.
		double[] result = ConvScreenPtToCanvasPt(impl, screen_x, screen_y);
		return new Point2D.Double(result[0], result[1]);
	}

	public Point2D.Double convCanvasPtToScreenPt(double canvas_x, double canvas_y)
	{
		double[] result = ConvCanvasPtToScreenPt(impl, canvas_x, canvas_y);
		return new Point2D.Double(result[0], result[1]);
	}

	public Point2D.Double convCanvasPtToPagePt(double canvas_x, double canvas_y)
	{
		// Overloads without pageno pass -1 as the page number.
		double[] result = ConvCanvasPtToPagePt(impl, canvas_x, canvas_y, -1);
		return new Point2D.Double(result[0], result[1]);
	}

	public Point2D.Double convCanvasPtToPagePt(double canvas_x, double canvas_y, int pageno)
	{
		double[] result = ConvCanvasPtToPagePt(impl, canvas_x, canvas_y, pageno);
		return new Point2D.Double(result[0], result[1]);
	}

	public Point2D.Double convPagePtToCanvasPt(double page_x, double page_y)
	{
		double[] result = ConvPagePtToCanvasPt(impl, page_x, page_y, -1);
		return new Point2D.Double(result[0], result[1]);
	}

	public Point2D.Double convPagePtToCanvasPt(double page_x, double page_y, int pageno)
	{
		double[] result = ConvPagePtToCanvasPt(impl, page_x, page_y, pageno);
		return new Point2D.Double(result[0], result[1]);
	}

	public Point2D.Double convScreenPtToPagePt(double screen_x, double screen_y)
	{
		double[] result = ConvScreenPtToPagePt(impl, screen_x, screen_y, -1);
		return new Point2D.Double(result[0], result[1]);
	}

	public Point2D.Double convScreenPtToPagePt(double screen_x, double screen_y, int pageno)
	{
		double[] result = ConvScreenPtToPagePt(impl, screen_x, screen_y, pageno);
		return new Point2D.Double(result[0], result[1]);
	}

	public Point2D.Double convPagePtToScreenPt(double page_x, double page_y)
	{
		double[] result = ConvPagePtToScreenPt(impl, page_x, page_y, -1);
		return new Point2D.Double(result[0], result[1]);
	}

	public Point2D.Double convPagePtToScreenPt(double page_x, double page_y, int pageno)
	{
		double[] result = ConvPagePtToScreenPt(impl, page_x, page_y, pageno);
		return new Point2D.Double(result[0], result[1]);
	}

	public Matrix2D getDeviceTransform()
	{
		// The native transform handle is wrapped by Matrix2D.__Create; the no-argument overload
		// passes page -1.
		return Matrix2D.__Create(GetDeviceTransform(impl, -1));
	}

	public Matrix2D getDeviceTransform(int pageno)
	{
		return Matrix2D.__Create(GetDeviceTransform(impl, pageno));
	}

	/**
	 * The native setter receives this wrapper rather than the caller's handler, so delivery goes
	 * through the timer below.
	 */
	class ThreadedErrorReportProc implements ErrorReportProc
	{
		ErrorReportProc delegate;
		String last_msg=null;
		ThreadedErrorReportProc(ErrorReportProc _delegate)
		{
			delegate = _delegate;
		}
		/**
		 * Native code may call this off the event thread. A zero-delay, one-shot Swing timer moves
		 * delivery onto the event dispatch thread. A message equal to the last one delivered is
		 * dropped; last_msg is only read and written on that thread.
		 */
		public void reportError(final String error_msg, final Object data)
		{
			ActionListener event_handler = new ActionListener(){
				public void actionPerformed(ActionEvent event)
				{
					// Only an immediate repeat is dropped. Example: messages A, A, B, A deliver A,
					// B, A.
					if(!error_msg.equals(last_msg)){
						last_msg=error_msg;
						delegate.reportError(error_msg, data);
					}
				}
			};
			javax.swing.Timer timer = new javax.swing.Timer(0, event_handler);
			timer.setRepeats(false);
			timer.start();
		}
	}
	public void setErrorReportProc(ErrorReportProc proc, Object data)
	{
		// The returned handle is kept in error_proc so destroy and finalize can release it.
		error_proc = SetErrorReportProc(impl, new ThreadedErrorReportProc(proc), data);
	}

	/**
	 * Moves thumbnail results onto the event thread in the same way as the error wrapper, with no
	 * filtering.
	 */
	class ThreadedThumbAsyncProc implements ThumbAsyncHandler
	{
		ThumbAsyncHandler delegate;

		ThreadedThumbAsyncProc(ThumbAsyncHandler _delegate)
		{
			delegate = _delegate;
		}

		/**
		 * Parameters are final so the timer's listener can capture them.
		 */
		public void thumbAsyncHandlerProc(final int page_num, final boolean was_thumb_found, final Object thumb_buf, final int thumb_width, final int thumb_height, final Object userdata)
		{
			ActionListener event_handler = new ActionListener(){
				public void actionPerformed(ActionEvent event)
				{
					delegate.thumbAsyncHandlerProc(page_num, was_thumb_found, thumb_buf, thumb_width, thumb_height, userdata);
				}
			};
			javax.swing.Timer timer = new javax.swing.Timer(0, event_handler);
			timer.setRepeats(false);
			timer.start();
		}

	}

	/**
	 * Moves render-in-worker requests onto the event thread with a one-shot timer.
	 */
	class ThreadedRequestRenderInWorkerThreadProc implements RequestRenderInWorkerThreadProc
	{
		RequestRenderInWorkerThreadProc delegate;

		ThreadedRequestRenderInWorkerThreadProc(RequestRenderInWorkerThreadProc _delegate)
		{
			delegate = _delegate;
		}

		public void onRequestRenderInWorkerThreadProc(final Object userdata)
		{
			ActionListener event_handler = new ActionListener(){
				public void actionPerformed(ActionEvent event)
				{
					delegate.onRequestRenderInWorkerThreadProc(userdata);
				}
			};
			javax.swing.Timer timer = new javax.swing.Timer(0, event_handler);
			timer.setRepeats(false);
			timer.start();
		}
	}

	public void setRequestRenderInWorkerThreadProc(RequestRenderInWorkerThreadProc proc, Object userdata)
	{
		// The handle is kept so DestroyRenderData can release it.
		request_render_worker_proc = SetRequestRenderInWorkerThreadProc(impl, new ThreadedRequestRenderInWorkerThreadProc(proc), userdata);
	}

	public void cancelAllThumbRequests()
	{
		CancelAllThumbRequests(impl);
	}

	/**
	 * Moves current-page reports onto the event thread with a one-shot timer.
	 */
	class ThreadedCurrentPageProc implements CurrentPageProc
	{
		CurrentPageProc delegate;

		ThreadedCurrentPageProc(CurrentPageProc _delegate)
		{
			delegate = _delegate;
		}

		public void reportCurrentPage(final int current_page, final int num_pages, final Object data)
		{
			ActionListener event_handler = new ActionListener(){
				public void actionPerformed(ActionEvent event)
				{
					delegate.reportCurrentPage(current_page, num_pages, data);
				}
			};
			javax.swing.Timer timer = new javax.swing.Timer(0, event_handler);
			timer.setRepeats(false);
			timer.start();
		}
	}

	public void setCurrentPageProc(CurrentPageProc proc, Object data)
	{
		// The handle is kept in curr_page_proc for release in destroy and finalize.
		curr_page_proc = SetCurrentPageProc(impl, new ThreadedCurrentPageProc(proc), data);
	}

	public double getCanvasWidth()
	{
		// Canvas sizes are returned unrounded here; layout code rounds them with getInt.
		return GetCanvasWidth(impl);
	}
	public double getCanvasHeight()
	{
		return GetCanvasHeight(impl);
	}
	public double getHScrollPos()
	{
		return GetHScrollPos(impl);
	}
	public double getVScrollPos()
	{
		return GetVScrollPos(impl);
	}
	/**
	 * Scrolls relative to the current position with the native repaint flag set, then scrollTo
	 * syncs Swing; a native position that reads negative is applied as 0.
	 */
	public void onScroll(int h_val, int v_val)
	{
		OnScroll(impl, h_val, v_val,true);
		scrollTo();
	}
	/**
	 * Absolute scroll that only repaints; unlike onScroll it does not re-sync the scroll bars.
	 */
	public void setHScrollPos(double val)
	{
		SetHScrollPos(impl, val);
		repaint();
	}
	public void setVScrollPos(double val)
	{
		SetVScrollPos(impl, val);
		repaint();
	}

	/**
	 * This method checks if document rendering is complete or not.
	 * @return boolean <code>true</code> if the rendering is complete,
	 * <code>false</code> otherwise.
	 */
	public boolean isFinishedRendering()
	{
		// The native visual flag is passed as false.
		return IsFinishedRendering(impl, false);
	}

	public void cancelRendering()
	{
		CancelRendering(impl);
	}

	public void updatePageLayout()
	{
		UpdatePageLayout(impl);
	}

	public void update()
	{
		// The native is_forced flag is passed as false.
		Update(impl, false);
	}

	public void update( Rect rect )
	{
		// Overloads pass the native handle of the Rect, Annot or Field.
		Update( impl, rect.impl );
	}

	public void update( Annot annot, int pagenum )
	{
		Update( impl, annot.impl, pagenum );
	}

	public void update( soldebex.PDF.Field field )
	{
		UpdateField( impl, field.impl );
	}

	public int getBufferWidth()
	{
		return GetBufferWidth(impl);
	}

	public int getBufferHeight()
	{
		return GetBufferHeight(impl);
	}

	public int getBufferStride()
	{
		return GetBufferStride(impl);
	}

	/**
	 * Renders only the rectangular area defined by the rect parameter
	 * @param rectangle the rectangle to be updated.
	 */
	public void invalidateRect(Rect rectangle)
	{
		InvalidateRect(impl, rectangle.impl);
	}

	public void invalidateRect()
	{
		// Passes 0 in place of a rectangle handle.
		InvalidateRect( impl, 0 );
	}

	public void setDrawAnnotations(boolean draw)
	{
		SetDrawAnnotations(impl, draw);
	}

	public void setHighlightFields(boolean value)
	{
		SetHighlightFields(impl, value);
	}

	/**
	 * Options that change pixels resize once the buffer has a positive size, which rebuilds both
	 * buffers and triggers a redraw.
	 */
	public void setAntiAliasing(boolean enabled)
	{
		SetAntiAliasing(impl, enabled);
		if(width > 0 && height > 0){
			resize();
		}
	}

	public void setPathHinting(boolean enabled)
	{
		SetPathHinting(impl, enabled);
		if(width > 0 && height > 0){
			resize();
		}
	}

	public void setThinLineAdjustment(boolean grid_fit, boolean stroke_adjust)
	{
		SetThinLineAdjustment(impl, grid_fit, stroke_adjust);
		if(width > 0 && height > 0){
			resize();
		}
	}

	public void setImageSmoothing()
	{
		SetImageSmoothing(impl, true);
		if(width > 0 && height > 0){
			resize();
		}
	}

	public void setImageSmoothing(boolean enabled)
	{
		SetImageSmoothing(impl, enabled);
		if(width > 0 && height > 0){
			resize();
		}
	}

	public void setCaching(boolean caching)
	{
		SetCaching(impl, caching);
	}

	public void setUrlExtraction(boolean enabled)
	{
		SetUrlExtraction(impl,enabled);
	}

	public LinkInfo getLinkAt(int x, int y)
	{
		return GetLinkAt(impl, x, y);
	}

	public void setRasterizer(boolean use_new)
	{
		// true selects native type 0 and false type 1.
		SetRasterizerType(impl, use_new ? 0 : 1);
		if (width > 0 && height > 0) resize();
	}

	/**
	 * Gamma is set with no resize, unlike the rendering options around it.
	 */
	public void setGamma(double exp) {SetGamma(impl,exp);}

	public void setOverprint(int op) throws PDFNetException {
		SetOverprint(impl, op);
		if (width > 0 && height > 0) resize();}

	public void setOCGContext(soldebex.PDF.OCG.Context ctx) throws PDFNetException {
		// A null context is passed to native code as handle 0.
		if (ctx == null)
			SetOCGContext(impl, 0L);
		else
			SetOCGContext(impl, ctx.__GetHandle() );}

	public soldebex.PDF.OCG.Context getOCGContext() throws PDFNetException {
		// Wraps the native handle, with this control passed as the second argument.
		return soldebex.PDF.OCG.Context.__Create(GetOCGContext(impl), this);}

	public int getToolMode(){
		return tool_mode;
	}
	/**
	 * Coordinates go to native code unchanged; the mouse handlers offset them by the component's
	 * position.
	 */
	public boolean selectByRect( double x1, double y1, double x2, double y2 ){
		return SelectByRect( impl, x1,y1,x2,y2 );
	}
	public boolean selectByStruct( double x1, double y1, double x2, double y2 ){
		return SelectByStruct( impl, x1,y1,x2,y2 );
	}
	public boolean selectByHighlights( Highlights h ){
		return SelectByHighlights( impl, h.impl );
	}
	public boolean selectBySelection( Selection s ){
		return SelectBySelection( impl, s.impl );
	}
	public void selectAll(){
		SelectAll( impl );
	}

	public void findTextAsync( String text, boolean case_sensitive,
	                           boolean whole_word, boolean search_up, boolean search_from_cur_page ){
		// Returns at once; results arrive through the handler set with setFindTextHandler.
		FindTextAsync( impl, text, case_sensitive, whole_word, search_up, search_from_cur_page );
	}
	/**
	 * Native code calls nativeHandleFindText with a raw selection handle; it is wrapped in a
	 * Selection tied to control, then handed to handleFindText, which posts it to the event
	 * thread.
	 */
	class ThreadedFindTextProc implements FindTextProc
	{
		FindTextProc delegate;
		PDFViewCtrl control;
		ThreadedFindTextProc( FindTextProc _delegate, PDFViewCtrl _control)
		{
			delegate = _delegate;
			control = _control;
		}
		public void handleFindText(final boolean found, final Selection result, final Object data)
		{
			ActionListener event_handler = new ActionListener(){
				public void actionPerformed(ActionEvent event)
				{
					delegate.handleFindText(found,result,data);
				}
			};
			javax.swing.Timer timer = new javax.swing.Timer(0, event_handler);
			timer.setRepeats(false);
			timer.start();
		}
		public void nativeHandleFindText(final boolean found, final long result, final Object data)
		{
			handleFindText( found, new Selection(result, control), data);
		}
	}
	public void setFindTextHandler( FindTextProc handler, Object data )
	{
		// Frees the previous find-text handle before registering a new one; on the first call the
		// handle is still 0.
		DestroyFindTextData( findtext_proc );
		findtext_proc = SetFindTextHandler( impl, new ThreadedFindTextProc( handler, this ), data);
	}

	public boolean hasSelection()
	{
		return HasSelection(impl);
	}
	public void clearSelection()
	{
		ClearSelection(impl);
	}
	public Selection getSelection( int selection_index )
	{
		// The selection handle is wrapped with this control as its ref.
		return new Selection( GetSelection( impl, selection_index ), this );
	}
	public int GetSelectionBeginPage()
	{
		return GetSelectionBeginPage( impl );
	}

	public int GetSelectionEndPage()
	{
		return GetSelectionEndPage( impl );
	}

	public boolean HasSelectionOnPage( int page_idx )
	{
		return HasSelectionOnPage( impl, page_idx );
	}

	public void setPageBorderVisibility( boolean show_border)
	{
		SetPageBorderVisibility(impl, show_border );
		if (width > 0 && height > 0) resize();
	}

	public void setPageTransparencyGrid( boolean show_grid )
	{
		SetPageTransparencyGrid( impl, show_grid );
		if (width > 0 && height > 0) resize();
	}
	/**
	 * The mask turns signed bytes back into 0 to 255. Example: byte -1 becomes 255.
	 */
	public void setDefaultPageColor( byte red, byte green, byte blue )
	{
		// Components are unsigned bytes.
		setDefaultPageColor(new Color(red & 0xFF, green & 0xFF, blue & 0xFF));
	}

	public void setDefaultPageColor( Color rgb )
	{
		// Components are cast to bytes for native code; 200 becomes -56 with the same bit pattern.
		SetDefaultPageColor( impl, (byte)rgb.getRed(), (byte)rgb.getGreen(), (byte)rgb.getBlue() );
		// Inside a viewport, the viewport and its parent take the same color so the area around
		// the pages matches.
		if(getParent() instanceof javax.swing.JViewport){
			((javax.swing.JViewport)getParent()).getParent().setBackground(rgb);
			getParent().setBackground(rgb);
		}

	}
	public void setBackgroundColor( byte red, byte green, byte blue )
	{
		// Alpha (byte) -1 has all bits set, the 255 maximum.
		SetBackgroundColor(impl, red, green, blue, (byte) -1 );
	}

	/**
	 * Routes to the native background instead of the Swing property; super.setBackground is not
	 * called.
	 */
	public void setBackground(Color c){
		setBackgroundColor((byte) c.getRed(),(byte) c.getGreen(), (byte) c.getBlue());
	}
	public void setHorizontalAlign( int align)
	{
		SetHorizontalAlign( impl, align );
	}

	public void setVerticalAlign(int align )
	{
		SetVerticalAlign( impl, align );
	}

	public void setPageSpacing( int horiz_spacing, int vert_spacing, int horiz_border_spacing, int vert_border_spacing )
	{
		SetPageSpacing( impl, horiz_spacing, vert_spacing, horiz_border_spacing, vert_border_spacing );
	}

	public Annot getAnnotationAt( int x, int y )
	{
		// Uses default hit tolerances of 15 and 7.
		return getAnnotationAt( x, y, 15, 7 );
	}

	public Annot getAnnotationAt( int x, int y, double min_line_width, double min_line_hit )
	{
		return new Annot(GetAnnotationAt( impl, x, y, min_line_width, min_line_hit), this);
	}

	public void setProgressiveRendering(boolean on){
		// Uses render_data, not impl, unlike the other setters.
		SetProgressiveRendering(render_data,on);
	}
	public int getRotation() throws PDFNetException{
		return GetRotation(impl);
	}

	public void setupThumbnails(boolean caching, boolean showAnnots, boolean showFields, int size, long maxPages, double maxSpace) {
		SetupThumbnails(impl, caching, showAnnots, showFields, size, maxPages, maxSpace);
	}

	public void getThumbAsync(int page_num, ThumbAsyncHandler handler, Object userdata) {
		GetThumbAsync(impl, page_num, new ThreadedThumbAsyncProc(handler), userdata);
	}

	public static void setViewerCache(SDFDoc doc, int cache_size, boolean read_optimized) throws PDFNetException {
		// Static: applies to a document handle, not to a viewer.
		SetViewerCache(doc.__GetHandle(), cache_size, read_optimized);
	}

	/** This native method destroys the object.  */
	private static native void Destroy(long impl);

	/** This native method destroys the object.  */
	private static native void DestroyRenderData(long render_data, long error_proc, long curr_page_proc, long findtext_proc, long thumb_async_proc, long request_render_worker_proc);

	private static native void DestroyFindTextData(long findtext_proc);

	// Native methods

	private static native void DocLock(long impl, boolean recursive);
	private static native void DocUnlock(long impl);
	private static native boolean DocTryLock(long impl, int wait_milliseconds);

	private static native void DocLockRead(long impl);
	private static native void DocUnlockRead(long impl);
	private static native boolean DocTryLockRead(long impl, int wait_milliseconds);

	private static native void SetPageViewMode( long impl, int pageviewmode );
	private static native int GetPageViewMode( long impl );

	private static native void SetPagePresentationMode( long impl, int pagepresmode );
	private static native int GetPagePresentationMode( long impl );

	private static native void SetColorPostProcessMode( long impl, int mode );
	private static native int GetColorPostProcessMode( long impl );

	private static native int GetCurrentPage(long impl);
	private static native int GetPagesCount( long impl );

	private static native boolean GotoFirstPage(long impl);
	private static native boolean GotoLastPage(long impl);
	private static native boolean GotoNextPage(long impl);
	private static native boolean GotoPreviousPage(long impl);
	private static native boolean SetCurrentPage(long impl, int page_num);
	private static native boolean ShowRect(long impl, int page_num, long rect);

	private static native double GetZoom(long impl);
	private static native boolean SetZoom( long impl, double zoom, boolean is_final );
	private static native boolean SetZoom( long impl, int page_num, int page_offset, double zoom, boolean is_final );

	private static native boolean SmartZoom( long impl, int page_number, int n_taps );
	private static native void RotateClockwise(long impl);
	private static native void RotateCounterClockwise(long impl);

	private static native int GetPageNumberFromScreenPt(long impl, double x, double y);
	private static native double[] ConvScreenPtToCanvasPt(long impl, double x, double y);
	private static native double[] ConvCanvasPtToScreenPt(long impl, double x, double y);
	private static native double[] ConvCanvasPtToPagePt(long impl, double x, double y, int page_num);
	private static native double[] ConvPagePtToCanvasPt(long impl, double x, double y, int page_num);
	private static native double[] ConvScreenPtToPagePt(long impl, double x, double y, int page_num);
	private static native double[] ConvPagePtToScreenPt(long impl, double x, double y, int page_num);

	private static native long GetDeviceTransform( long impl, int page_num );

	private static native long SetErrorReportProc(long impl, ErrorReportProc proc, Object data);
	private static native long SetCurrentPageProc(long impl, CurrentPageProc proc, Object data);
	private static native double GetCanvasWidth(long impl);
	private static native double GetCanvasHeight(long impl);
	private static native double GetHScrollPos(long impl);
	private static native double GetVScrollPos(long impl);
	private static native long GetAnnotationAt( long impl, int x, int y, double min_line_width, double min_line_hit );
	private static native void OnScroll(long impl, int h_val, int v_val, boolean repaint);
	private static native void SetHScrollPos(long impl, double val);
	private static native void SetVScrollPos(long impl, double val);
	private static native boolean IsFinishedRendering(long impl, boolean visual);
	private static native void CancelRendering(long impl);
	private static native void UpdatePageLayout(long impl);
	private static native void Update(long impl, boolean is_forced);
	private static native void Update( long impl, long rect );
	private static native void Update( long impl, long annot, int pagenum );
	private static native void UpdateField( long impl, long field );
	private static native int GetBufferWidth(long impl);
	private static native int GetBufferHeight(long impl);
	private static native int GetBufferStride(long impl);
	private static native void InvalidateRect(long impl, long rectangle);

	private static native void SetDrawAnnotations( long impl, boolean value );
	private static native void SetHighlightFields( long impl, boolean value );
	private static native void SetAntiAliasing( long impl, boolean enabled );
	private static native void SetPathHinting( long impl, boolean enabled );
	private static native void SetThinLineAdjustment( long impl, boolean grid_fit, boolean stroke_adjust );
	private static native void SetImageSmoothing(long impl, boolean smoothing);
	private static native void SetCaching(long impl, boolean caching);
	private static native void SetUrlExtraction(long impl, boolean extract);

	private static native LinkInfo GetLinkAt( long impl, int x, int y);

	private static native void SetGamma(long impl, double exp);
	private static native void SetOverprint(long impl, int op);
	private static native void SetOCGContext(long impl, long ctx);
	private static native long GetOCGContext( long impl );

	private static native void SetRasterizerType(long impl, int type);

	private static native int GetToolMode( long impl );
	private static native boolean SelectByRect( long impl, double x1, double y1, double x2, double y2 );
	private static native boolean SelectByStruct( long impl, double x1, double y1, double x2, double y2 );
	private static native boolean SelectByHighlights( long impl, long highlights );
	private static native boolean SelectBySelection( long impl, long s );
	private static native void SelectAll( long impl );

	private static native void FindTextAsync( long impl, String text, boolean case_sensitive,
	        boolean whole_word, boolean search_up, boolean search_from_cur_page );

	private static native long SetFindTextHandler( long impl, ThreadedFindTextProc handler, Object data );

	private static native boolean HasSelection( long impl );
	private static native void ClearSelection( long impl );
	private static native long GetSelection( long impl, int selection_index );

	private static native int GetSelectionBeginPage( long impl );
	private static native int GetSelectionEndPage( long impl );
	private static native boolean HasSelectionOnPage( long impl, int page_idx );

	private static native void SetPageBorderVisibility( long impl, boolean show_border );
	private static native void SetPageTransparencyGrid( long impl, boolean show_grid );
	private static native void SetDefaultPageColor( long impl, byte red, byte green, byte blue );
	private static native void SetBackgroundColor( long impl, byte red, byte green, byte blue , byte alpha);
	private static native void SetHorizontalAlign(long impl, int align );
	private static native void SetVerticalAlign( long impl, int align );
	private static native void SetPageSpacing( long impl, int horiz_spacing, int vert_spacing, int horiz_border_spacing, int vert_border_spacing );

	private static native void SetProgressiveRendering( long render_data, boolean on );
	private static native int GetRotation( long impl );

	private static native void SetViewerCache(long doc, int cache_size, boolean read_optimized);

	// custom implementation
	private native long[] PDFViewCtrlCreate(ViewCallback callback);
	private static native void UpdateData(long impl, int data[], int width, int height);
	private static native void GetBuffer(long impl, int data[]);
	private static native void OnSize(long impl, int width, int height, int stride, boolean update);
	private static native void SetDoc(long impl, long doc);

	// pointer to native implementation
	long impl;
	/**
	 * Second handle from PDFViewCtrlCreate; used by setProgressiveRendering and freed by
	 * DestroyRenderData.
	 */
	long render_data;
	/**
	 * One shared Dimension, changed in place and returned by getPreferredSize and
	 * getPreferredScrollableViewportSize, so callers holding it see later updates.
	 */
	private Dimension pref_size = new Dimension(0,0);
	/**
	 * The argument is ignored; pref_size only grows to at least the canvas size. Example: 800x600
	 * and canvas 700x900 give 800x900.
	 */
	public void setPreferredSize(Dimension dummy)
	{
		pref_size.setSize( Math.max( pref_size.width, getInt(GetCanvasWidth(impl) ) )
		                   , Math.max( pref_size.height, getInt(GetCanvasHeight(impl) ) ) );
		super.setPreferredSize(pref_size);
		// The viewport's view size is kept equal so its scroll range follows the canvas.
		if( getParent() instanceof javax.swing.JViewport ){
			((javax.swing.JViewport)getParent()).setViewSize( pref_size );
		}
	}
	/**
	 * Sets the size exactly, so unlike the Dimension overload it can shrink.
	 */
	public void setPreferredSize(int w, int h)
	{
		pref_size.setSize(w,h);
		super.setPreferredSize(pref_size);
		if( getParent() instanceof javax.swing.JViewport ){
			((javax.swing.JViewport)getParent()).setViewSize( pref_size );
		}
	}
	public Dimension getPreferredSize(){
		// Recomputed from the canvas on each call, overwriting any larger size set earlier.
		pref_size.setSize( getInt(GetCanvasWidth(impl) ), getInt(GetCanvasHeight(impl)) );
		return pref_size;
	}

	/**
	 * Returns pref_size as last computed, without consulting the canvas.
	 */
	public Dimension getPreferredScrollableViewportSize(){
		return pref_size;
	}
	/**
	 * Grid step for unit scrolling and the overlap kept by block scrolling.
	 */
	static private int maxUnitIncrement = 10;
	/**
	 * Snaps unit scrolling to the 10-pixel grid on the chosen axis. Forward gives the distance to
	 * the next multiple: 23 gives 7 and 30 gives 10. Backward gives the distance to the previous
	 * multiple, with an exact multiple giving a full 10: 23 gives 3 and 30 gives 10.
	 */
	public int getScrollableUnitIncrement(Rectangle visibleRect,
	                                      int orientation,
	                                      int direction) {
		//SwingConstants.VERTICAL or HORIZONTAL
		int unit_val=0;
		int position=0;
		if( orientation == SwingConstants.HORIZONTAL ){
			position=visibleRect.x;
		}else{
			position=visibleRect.y;
		}
		if (direction < 0) {
			unit_val = position - (position / maxUnitIncrement) * maxUnitIncrement;
			if(unit_val == 0){
				unit_val = maxUnitIncrement;
			}
		}
		else {
			unit_val = ((position / maxUnitIncrement) + 1) * maxUnitIncrement - position;
		}
		return unit_val;
	}
	/**
	 * The visible extent minus 10, so 10 pixels of the old view stay in sight.
	 */
	public int getScrollableBlockIncrement(Rectangle visibleRect,
	                                       int orientation,
	                                       int direction) {
		//SwingConstants.VERTICAL or HORIZONTAL
		if (orientation == SwingConstants.HORIZONTAL)
			return visibleRect.width - maxUnitIncrement;
		else
			return visibleRect.height - maxUnitIncrement;
	}
	public boolean getScrollableTracksViewportWidth() {
		// Tracks the viewport width when it is wider than the canvas, or when getPageViewMode
		// differs from e_facing.
		if(getParent() instanceof javax.swing.JViewport)
			return ((javax.swing.JViewport)getParent()).getWidth() > getPreferredSize().width
			       || getPageViewMode() != PDFViewCtrl.e_facing;
		else return false;
	}

	public boolean getScrollableTracksViewportHeight() {
		// Tracks height only while the viewport is at least as tall as the canvas.
		if(getParent() instanceof javax.swing.JViewport)
			return ((javax.swing.JViewport)getParent()).getHeight() >= getPreferredSize().height ;
		else return false;
	}
	public void update(Graphics g) {
		// Goes straight to paint with no background clear first.
		paint(g);
	}
	private int getInt( double d ){
		// Rounds half up. Example: 2.5 gives 3 and -2.5 gives -2.
		return (int)Math.round(d);
	}

	/**
	 * Four constant groups whose values overlap: fit modes, presentation modes, post-process modes
	 * and tool modes, each used with its own setter.
	 */
	public static final int e_fit_page = 0;
	public static final int e_fit_width = 1;
	public static final int e_fit_height = 2;
	public static final int e_zoom = 3;
	public static final int e_single_page = 1;
	public static final int e_single_continuous = 2;
	public static final int e_facing = 3;
	public static final int e_facing_continuous = 4;
	public static final int e_facing_cover = 5;
	public static final int e_facing_continuous_cover = 6;
	public static final int e_postprocess_none = 0;
	public static final int e_postprocess_invert = 1;
	public static final int e_custom = 0;
	public static final int e_pan = 1;
	public static final int e_text_rect_select = 2;
	public static final int e_text_struct_select = 3;

	/**
	 * Pixel array backing display, refilled by GetBuffer on each paint.
	 */
	int data[];
	/**
	 * Handles returned by the native callback setters, zero until set and released in destroy and
	 * finalize.
	 */
	long error_proc, curr_page_proc, findtext_proc, thumb_async_proc, request_render_worker_proc;

	// inner classes
	public class Selection
	{
		public int getPageNum()
		{
			return SelectionGetPageNum( impl );
		}

		public double[] getQuads()
		{
			return SelectionGetQuads( impl );
		}

		public String getAsUnicode()
		{
			return SelectionGetAsUnicode( impl );
		}

		public String getAsHtml()
		{
			return SelectionGetAsHtml( impl );
		}

		/**
		 * impl is the native selection handle that the static natives below read; ref holds the
		 * owning object passed in.
		 */
		Selection(long selection_impl, Object _ref)
		{
			impl = selection_impl;
			ref = _ref;
		}

		long impl;
		Object ref;
	}

	static native int SelectionGetPageNum( long impl );
	static native double[] SelectionGetQuads( long impl );
	static native String SelectionGetAsUnicode( long impl );
	static native String SelectionGetAsHtml( long impl );
	static native long SetRequestRenderInWorkerThreadProc(long impl, ThreadedRequestRenderInWorkerThreadProc proc, Object userdata);
	static native void CancelAllThumbRequests(long impl);
	static native void GetThumbAsync(long impl, long page_num, ThumbAsyncHandler handler, Object userdata);
	static native void SetupThumbnails( long impl, boolean caching, boolean showAnnots, boolean showFields, int size, long maxPages, double maxSpace);

	/**
	 * Link data returned by GetLinkAt; the private constructor means Java callers never build one,
	 * and fields read as an empty URL and zero coordinates unless native code sets them.
	 */
	public static class LinkInfo {
		private String mUrl = "";
		private double mX1=0,mX2=0;
		private double mY1=0,mY2=0;

		private LinkInfo()
		{
		}

		public double getX1(){return mX1;}
		public double getX2(){return mX2;}
		public double getY1(){return mY1;}
		public double getY2(){return mY2;}
		public String getURL(){return mUrl;}
	}


}
