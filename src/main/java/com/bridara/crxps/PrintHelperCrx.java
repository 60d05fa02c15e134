/*
 * Holds page settings that must be set before printBitmap, builds the print request attributes
 * from them, and gives the system a document adapter. On layout the adapter reports a single page;
 * on write it draws the bitmap, scaled and centred, into a PDF page. The attributes from the last
 * layout are kept for the write, since the framework lays the document out before it writes it.
 */
package com.bridara.crxps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Prints one bitmap as a one page document through the system print dialog. Does nothing below
 * level 19, where there is no print framework.
 */
public final class PrintHelperCrx {
	private final Context context;
	private int orientation = 1;	// 1 landscape, 2 portrait
	private int scaleMode = 1;		// 1 fit the page, 2 fill the page, 3 true size from dpcm
	private float dpcm = 118;		// bitmap pixels per cm, for scale mode 3

	public PrintHelperCrx(Context context) {
		this.context = context;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public void setScaleMode(int scaleMode) {
		this.scaleMode = scaleMode;
	}

	public void setDpcm(float dpcm) {
		this.dpcm = dpcm;
	}

	public void printBitmap(final String jobName, final Bitmap bitmap) {
		if (Build.VERSION.SDK_INT < 19) {
			return;
		}
		// Any orientation other than 2 asks for landscape; the unknown media sizes carry only an
		// orientation, not a paper size.
		PrintAttributes attributes = new PrintAttributes.Builder()
			.setMediaSize(orientation == 2 ? PrintAttributes.MediaSize.UNKNOWN_PORTRAIT : PrintAttributes.MediaSize.UNKNOWN_LANDSCAPE)
			.setColorMode(PrintAttributes.COLOR_MODE_COLOR)
			.build();
		PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
		printManager.print(jobName, new PrintDocumentAdapter() {
			private PrintAttributes layoutAttributes;

			@Override
			public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
				// Kept for onWrite, which builds the PDF with this page size and these margins.
				layoutAttributes = newAttributes;
				PrintDocumentInfo info = new PrintDocumentInfo.Builder(jobName)
					.setContentType(PrintDocumentInfo.CONTENT_TYPE_PHOTO)
					.setPageCount(1)
					.build();
				// Reports a change only when the attributes differ, so the framework asks for a
				// new write only then.
				callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
			}

			@Override
			public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
				PrintedPdfDocument pdf = new PrintedPdfDocument(context, layoutAttributes);
				try {
					PdfDocument.Page page = pdf.startPage(0);
					// Page units are points, 72 per inch.
					RectF content = new RectF(page.getInfo().getContentRect());
					float sx = content.width() / bitmap.getWidth();
					float sy = content.height() / bitmap.getHeight();
					// Mode 3: 72 / 2.54 is about 28.35 points per cm, so at 118 pixels per cm one
					// pixel is about 0.24 points and a 1180-pixel-wide bitmap prints 10 cm wide.
					// Mode 2 takes the larger ratio, so the bitmap covers the area and overflows
					// on one side. Any other mode takes the smaller ratio, so the whole bitmap
					// fits.
					float scale = scaleMode == 3 ? 72f / 2.54f / dpcm : scaleMode == 2 ? Math.max(sx, sy) : Math.min(sx, sy);
					// The image is centred in the printable area.
					Matrix matrix = new Matrix();
					matrix.postScale(scale, scale);
					// Example: with content 500 by 700 points at left 36 and top 36, a 1000 by
					// 1000 bitmap fitted at scale 0.5 is 500 points square and lands at x 36 and y
					// 36 + 100.
					matrix.postTranslate(content.left + (content.width() - bitmap.getWidth() * scale) / 2, content.top + (content.height() - bitmap.getHeight() * scale) / 2);
					page.getCanvas().drawBitmap(bitmap, matrix, null);
					pdf.finishPage(page);
					pdf.writeTo(new FileOutputStream(destination.getFileDescriptor()));
					// The single page is reported as all pages, whatever pages were requested.
					callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
				} catch (IOException e) {
					callback.onWriteFailed(e.getMessage());
				} finally {
					// Runs after both a successful and a failed write, so the document is always
					// closed.
					pdf.close();
				}
			}
		}, attributes);
	}
}
