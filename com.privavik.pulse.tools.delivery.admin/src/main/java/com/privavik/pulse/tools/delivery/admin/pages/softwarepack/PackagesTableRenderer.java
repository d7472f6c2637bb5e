/*
 * Draws table rows like the base renderer, except that column 0 gets a font two points taller than
 * the table's font. That font and a vertical offset are set up once, on the first column-0 cell
 * drawn, and kept in fields for later cells. Every column-0 call sets the taller font on the GC
 * before drawing and restores the table font afterwards, so the other columns draw in the table
 * font.
 */
package com.privavik.pulse.tools.delivery.admin.pages.softwarepack;

import com.privavik.pulse.client.trans.ui.TransTableContext;
import com.privavik.pulse.client.trans.ui.TransTableItem;
import com.privavik.pulse.client.trans.ui.TransTableRowRenderer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;

public class PackagesTableRenderer extends TransTableRowRenderer {

    public PackagesTableRenderer( int verticalAlignment ) {
        super( verticalAlignment );
    }

    /**
     * Null until the first column-0 cell is drawn; it is created from the table font and disposed
     * through a listener on the table.
     */
    private Font boldFont;
    private Font regularFont;
    private int boldShift;
    
    @Override
    protected boolean renderCell( GC gc, TransTableContext ctx, int yDelta, TransTableItem item, int col, int xDelta ) {
        if ( col == 0 ) {
            if ( boldFont == null ) {
                regularFont = ctx.table.getFont();
                FontData[] fd = regularFont.getFontData();
                // Same face as the table's first FontData entry with its height raised by 2; the
                // SWT.NONE style gives it no bold or italic.
                boldFont = new Font( regularFont.getDevice(), fd[ 0 ].getName(), fd[ 0 ].getHeight() + 2, SWT.NONE );
                // A final copy is needed because the anonymous dispose listener below must capture
                // a final local.
                final Font createdFont = boldFont;
                ctx.table.addDisposeListener( new DisposeListener() {
                    @Override
                    public void widgetDisposed( DisposeEvent e ) {
                        createdFont.dispose();
                    }
                } );
                gc.setFont( regularFont );
                int rh = gc.getFontMetrics().getHeight();
                gc.setFont( boldFont );
                int bh = gc.getFontMetrics().getHeight();
                // For example, a table font 15 pixels tall and a taller font 18 pixels tall give
                // (18 - 15) / 2 = 1; integer division drops the half pixel.
                boldShift = ( bh - rh ) / 2;
            } else {
                gc.setFont( boldFont );
            }
            
            // yDelta is subtracted from the y position below, so adding the shift raises the
            // taller text by half the height difference.
            yDelta += boldShift;
            xDelta += 2;
        }
        try {
            return renderCropped( gc,
                                  item.strings[ col ],
                                  item.bounds[ col ].x + xDelta,
                                  item.bounds[ col ].y + textVerticalIndent - yDelta,
                                  columnWidths[ col ] - xDelta - 1 );
        } finally {
            // Runs in finally so the GC is back on the table font even if renderCropped throws.
            if ( col == 0 ) {
                gc.setFont( regularFont );
            }
        }
    }
}
