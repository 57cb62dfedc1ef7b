/*
 * Puts a PDFViewCtrl in a border layout with its own scroll bars and keeps the two in step in both
 * directions. refresh sets the ranges and values from the control's canvas size, visible size and
 * scroll position, and updateScrollbarValue only moves the thumbs. adjustmentValueChanged pushes a
 * moved bar's value back into the control. Each value is compared before it is set, so a bar moved
 * to match the control does not call the control again.
 */
package soldebex.PDF;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JPanel;
import javax.swing.JScrollBar;

/**
 * Holds a PDFViewCtrl with a horizontal and a vertical scroll bar that follow the engine's
 * scroll position; moving a bar scrolls the control.
 */
public class PDFViewScrollPane extends JPanel implements AdjustmentListener
{
	PDFViewCtrl ctrl;
	JScrollBar hbar = new JScrollBar(JScrollBar.HORIZONTAL);
	JScrollBar vbar = new JScrollBar(JScrollBar.VERTICAL);

	PDFViewScrollPane(PDFViewCtrl ctrl)
	{
		super(new BorderLayout());
		this.ctrl = ctrl;
		add(ctrl, BorderLayout.CENTER);
		add(hbar, BorderLayout.SOUTH);
		add(vbar, BorderLayout.EAST);
		// One arrow click moves a bar by 10.
		hbar.setUnitIncrement(10);
		vbar.setUnitIncrement(10);
		hbar.addAdjustmentListener(this);
		vbar.addAdjustmentListener(this);
	}

	/**
	 * Sets the bars' ranges from the canvas and the control's visible size, and their values from
	 * the engine's scroll position.
	 */
	public void refresh()
	{
		Rectangle visible = ctrl.getVisibleRect();
		// The maximum is at least the visible width, so a canvas narrower than the view leaves
		// nothing to scroll. For example, a canvas of 300 in a view of 380 gives a maximum of 380
		// and an extent of 380.
		hbar.setValues((int)ctrl.getHScrollPos(), visible.width, 0, Math.max(visible.width, (int)ctrl.getCanvasWidth()));
		vbar.setValues((int)ctrl.getVScrollPos(), visible.height, 0, Math.max(visible.height, (int)ctrl.getCanvasHeight()));
		// A block click scrolls by the visible size less 10, kept at 1 or more for a tiny view.
		hbar.setBlockIncrement(Math.max(1, visible.width - 10));
		vbar.setBlockIncrement(Math.max(1, visible.height - 10));
	}

	public void updateScrollbarValue()
	{
		hbar.setValue((int)ctrl.getHScrollPos());
		vbar.setValue((int)ctrl.getVScrollPos());
	}

	public void adjustmentValueChanged(AdjustmentEvent e)
	{
		// Any event that does not come from hbar is treated as coming from vbar.
		if (e.getSource() == hbar)
		{
			// The control's position is truncated to int so it can be compared with the bar's int
			// value.
			if (hbar.getValue() != (int)ctrl.getHScrollPos()) ctrl.setHScrollPos(hbar.getValue());
		}
		else if (vbar.getValue() != (int)ctrl.getVScrollPos()) ctrl.setVScrollPos(vbar.getValue());
	}
}
