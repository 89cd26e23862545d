/*
 * Stand-in for the doodling library's editor (the library is not public): it shows each image handed in,
 * lets the user draw on it with a finger, and saves the strokes into the image file.
 */
package com.xprep.library.doodling

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import com.xprep.library.doodling.models.SelectedFile
import java.io.File

/**
 * Extra "image_paths" (ArrayList<SelectedFile>). "Done" saves the drawings and returns RESULT_OK with
 * "edited_image_paths" (the same files, now with the strokes); "Add more" does the same with
 * "IS_MORE_IMAGES_REQUEST" = true, so that the caller lets the user pick more images first.
 */
class DoodleActivity : Activity() {

    private val images = ArrayList<SelectedFile>()
    private val canvases = ArrayList<DoodleView>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.getParcelableArrayListExtra<SelectedFile>("image_paths")?.let(images::addAll)
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        images.forEach { file ->
            val bitmap = decode(file.path) ?: return@forEach
            canvases.add(DoodleView(this, file, bitmap).also(list::addView))
        }
        val buttons = LinearLayout(this).apply {
            addView(button("Add more") { finishWith(true) })
            addView(button("Done") { finishWith(false) })
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(ScrollView(context).apply { addView(list) }, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(buttons)
        })
    }

    private fun button(text: String, onClick: () -> Unit) =
        Button(this).apply { this.text = text; setOnClickListener { onClick() } }

    private fun finishWith(moreImages: Boolean) {
        canvases.forEach { it.save() }
        setResult(RESULT_OK, Intent().putParcelableArrayListExtra("edited_image_paths", images)
            .putExtra("IS_MORE_IMAGES_REQUEST", moreImages))
        finish()
    }

    /** The image, scaled down to at most 2048 px a side, as a bitmap that can be drawn on. */
    private fun decode(path: String): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 2048) sample *= 2
        return BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?.copy(Bitmap.Config.ARGB_8888, true)
    }

    /** One image at the screen's width; finger strokes are kept in the image's own coordinates. */
    private class DoodleView(context: Context, private val file: SelectedFile, private val bitmap: Bitmap) : View(context) {

        private val strokes = ArrayList<Path>()
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.RED
            style = Paint.Style.STROKE
            strokeWidth = maxOf(bitmap.width, bitmap.height) / 150f
            strokeCap = Paint.Cap.ROUND
        }
        private val toScreen = Matrix()

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            setMeasuredDimension(width, width * bitmap.height / bitmap.width)
        }

        override fun onDraw(canvas: Canvas) {
            toScreen.setScale(width / bitmap.width.toFloat(), width / bitmap.width.toFloat())
            canvas.save()
            canvas.concat(toScreen)
            canvas.drawBitmap(bitmap, 0f, 0f, null)
            strokes.forEach { canvas.drawPath(it, paint) }
            canvas.restore()
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            val scale = bitmap.width / width.toFloat().coerceAtLeast(1f)
            val x = event.x * scale
            val y = event.y * scale
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    parent.requestDisallowInterceptTouchEvent(true)
                    strokes.add(Path().apply { moveTo(x, y) })
                }
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> strokes.lastOrNull()?.lineTo(x, y)
            }
            invalidate()
            return true
        }

        /** Draws the strokes into the image file (PNG or JPEG, as its name says); untouched images stay as they are. */
        fun save() {
            if (strokes.isEmpty()) return
            Canvas(bitmap).apply { strokes.forEach { drawPath(it, paint) } }
            val png = file.path.endsWith(".png", ignoreCase = true)
            File(file.path).outputStream().use {
                bitmap.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 92, it)
            }
        }
    }
}
