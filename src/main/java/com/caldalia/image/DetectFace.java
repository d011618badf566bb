package com.caldalia.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.util.Log;

import com.caldalia.logging.LogIt;

import java.io.IOException;

/**
 * This class finds the faces on an image using the FaceDetector class and draws bull's-eyes
 * between the eyes of each of them.
 * */

public class DetectFace
{

	/**
	 * When true, every detected face is written to logcat.
	 */
	private static final boolean DEBUG = true;
	
	private static final int NUM_FACES = 10;
	
	// Returns the bitmap unmodified if it cannot be made mutable
	public static Bitmap detectFace(Context context, Bitmap sourceImage)
	{
		try {
			// Canvas needs a mutable bitmap. The copy is RGB_565, the format
			// FaceDetector.findFaces accepts; a bitmap that is already mutable keeps its own
			// format.
			if( !sourceImage.isMutable() )  {
				sourceImage = makeMutable( context, sourceImage );
			}
		} catch (IOException e) {
			LogIt.logE( "Could not make bitmap mutable for face detection", e );
			// The caller then gets the original bitmap with no markings.
			return sourceImage;
		}
		
		// We ask for 10 faces at a time.
		FaceDetector.Face[] getAllFaces = new FaceDetector.Face[NUM_FACES];
		int tempPosFaces = 0;
		// Array in which the PointF of the performed Faces are Stored
		PointF[] eyesMidPts = new PointF[NUM_FACES];
		// Array in which each face's eyes distance is stored.
		float[] eyesDistance = new float[NUM_FACES];
		Paint tmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Paint pOuterBullsEye = new Paint(Paint.ANTI_ALIAS_FLAG);
		Paint pInnerBullsEye = new Paint(
				Paint.ANTI_ALIAS_FLAG);
		pInnerBullsEye.setStyle(Paint.Style.FILL);
		pInnerBullsEye.setColor(Color.RED);		
		pOuterBullsEye.setStyle(Paint.Style.STROKE);
		pOuterBullsEye.setColor(Color.RED);
		
		tmpPaint.setStyle(Paint.Style.STROKE);
		tmpPaint.setTextAlign(Paint.Align.CENTER);
		BitmapFactory.Options bfo = new BitmapFactory.Options();
		bfo.inPreferredConfig = Bitmap.Config.RGB_565;
		// FaceDetector reads only bitmaps of even width, so an odd last column is left out
		int picWidth = sourceImage.getWidth() & ~1;
		int picHeight = sourceImage.getHeight();
		
		FaceDetector faceDetector = new FaceDetector(picWidth, picHeight,
				NUM_FACES);
		// Here the Function which performs the Face Detect is Called.
		faceDetector.findFaces(picWidth == sourceImage.getWidth() ? sourceImage
				: Bitmap.createBitmap(sourceImage, 0, 0, picWidth, picHeight), getAllFaces);
		// Slots without a detected face are null and end up in the catch block.
		for (int i = 0; i < getAllFaces.length; i++) {
			FaceDetector.Face getFace = getAllFaces[i];

			try {
				PointF eyesMP = new PointF();
                getFace.getMidPoint(eyesMP);
                // Storing at index i keeps each face's data in the same slot as in getAllFaces;
                // slots without a face stay null and are skipped when drawing.
                tempPosFaces = i;
				eyesDistance[tempPosFaces] = getFace.eyesDistance();
				// Storing the current MidPoint of the current analysed Face
				eyesMidPts[tempPosFaces] = eyesMP;
				if (DEBUG) {
					Log.i("Face", tempPosFaces + " " + getFace.confidence() + " "
							+ getFace.eyesDistance() + " " + "Pose: ("
							+ getFace.pose(FaceDetector.Face.EULER_X) + ","
							+ getFace.pose(FaceDetector.Face.EULER_Y) + ","
							+ getFace.pose(FaceDetector.Face.EULER_Z) + ")"
							+ "Eyes Midpoint: (" + eyesMidPts[tempPosFaces].x
							+ "," + eyesMidPts[tempPosFaces].y + ")");
				}
			} catch (Exception e) {
				Log.e("Face", i + " is null");
			}
		}
		
		Canvas canvas = new Canvas(sourceImage);
		for (int i = 0; i < eyesMidPts.length; i++)
        {
			if (null!= eyesMidPts[i])
            {
				// Ring sizes scale with eye distance. Eyes 60 px apart give an outer ring of
				// radius 30 and stroke 10 and a filled centre of radius 10.
				pOuterBullsEye.setStrokeWidth(eyesDistance[i]/6);
                canvas.drawCircle(eyesMidPts[i].x, eyesMidPts[i].y,
                		eyesDistance[i]/2, pOuterBullsEye);
                canvas.drawCircle(eyesMidPts[i].x, eyesMidPts[i].y,
                		eyesDistance[i]/6, pInnerBullsEye);
            }
        }

		// The result is the caller's bitmap when it was already mutable, otherwise a new copy, so
		// callers must use the returned bitmap.
		return sourceImage;

	}
	// Returns a mutable copy of the bitmap
	private static Bitmap makeMutable(Context ctx, Bitmap bitmap) throws IOException {
	    return bitmap.copy(Bitmap.Config.RGB_565, true);
	}
}
