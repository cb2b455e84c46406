/*
 * Draws a row of dot indicators in a strip under a horizontal RecyclerView. getItemOffsets
 * reserves the strip below each item. onDrawOver then draws one gray dot per adapter item and one
 * primary-colored dot placed from the last visible item and how far its edge has scrolled.
 * onDrawOver must store itemCount before drawHighlights reads it, and both draw methods share one
 * Paint whose color each sets before drawing. When the language string resource is "ar", the edge
 * that is measured and the order of the dots are both mirrored.
 */
package com.alritro.wefix.Classes

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alritro.wefix.R

class CirclePagerIndicatorDecoration(val context: Context) : RecyclerView.ItemDecoration() {

    /**
     * Density from the system resources, so with a density of 2 the dots are 12px wide with 12px
     * gaps inside an 80px strip.
     */
    private val DP: Float = Resources.getSystem().displayMetrics.density
    private val indicatorHeight = (DP * 40).toInt()

    private val indicatorItemLength = DP * 6

    private val indicatorItemPadding = DP * 6

    private val interpolator = AccelerateDecelerateInterpolator()

    private val paint = Paint()
    /**
     * Refreshed from the adapter on every frame in onDrawOver and read by drawHighlights for the
     * mirrored slot index.
     */
    var itemCount = 0


    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)
        itemCount = parent.adapter!!.itemCount
        // The row's width is count dots plus count-1 gaps; with 3 items at density 2 that is 36 +
        // 24 = 60px, and on a 300px-wide parent it starts at x = 120.
        val totalLength =
            indicatorItemLength * itemCount + Math.max(0, itemCount - 1) * indicatorItemPadding
        val indicatorStartX = (parent.width - totalLength) / 2F

        //center vertically in the allotted space
        val indicatorPosY = parent.height - indicatorHeight / 2F
        drawInactiveIndicators(c, indicatorStartX, indicatorPosY, itemCount)

        // The cast requires a LinearLayoutManager, and the last visible position is what the
        // highlight is anchored to.
        val currentItemPosition =
            (parent.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
        // With nothing laid out there is no item to follow, so only the gray dots are drawn.
        if (currentItemPosition == RecyclerView.NO_POSITION) {
            return
        }

        //find offset of current item
        val currentItemView =
            (parent.layoutManager as LinearLayoutManager).findViewByPosition(currentItemPosition)!!

        val isArabic = context.getString(R.string.language) == "ar"
        // Mirrored layouts scroll the other way, so the left edge is measured instead of the
        // right.
        val currentItemOffset = if(isArabic) currentItemView.left else currentItemView.right

        // The offset becomes a fraction of the item's width: a left edge of -150 on a 300px view
        // gives 0.5, which the accelerate-decelerate curve maps to 0.5.
        val offsetRate = -currentItemOffset.toFloat() /currentItemView.width
        val selectedUp = interpolator.getInterpolation(offsetRate)

        drawHighlights(
            c,
            indicatorStartX,
            indicatorPosY,
            currentItemPosition,
            selectedUp
        )


    }


    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        // Every item gets this much empty space below it, which is the strip onDrawOver paints the
        // dots into.
        outRect.bottom = indicatorHeight
    }


    private fun drawInactiveIndicators(
        c: Canvas,
        indicatorStartX: Float,
        indicatorPosY: Float,
        itemCount: Int
    ) {
        paint.color = ContextCompat.getColor(context, R.color.light_gray)

        val itemWidth = indicatorItemLength + indicatorItemPadding

        var start = indicatorStartX
        // Dots are spaced one dot plus one gap apart (24px at density 2), so with 3 items they sit
        // at 120, 144 and 168.
        for (i in 0 until itemCount) {
            c.drawCircle(start, indicatorPosY, indicatorItemLength / 2F, paint)
            start += itemWidth
        }
    }


    private fun drawHighlights(
        c: Canvas, indicatorStartX: Float, indicatorPosY: Float,
        highlightPosition: Int, progress: Float
    ) {

        paint.color = ContextCompat.getColor(context, R.color.color_primary)

        val itemWidth = indicatorItemLength + indicatorItemPadding

        val isArabic = context.getString(R.string.language) == "ar"
        if (isArabic) {
            // When progress is 0 the shifted formula in the else branch yields the same x, so both
            // branches put the dot in the same slot.
            if (progress == 0F) {
                //no swipe, draw a normal indicator
                val highlightStart = indicatorStartX + itemWidth * (itemCount - highlightPosition - 1)
                c.drawCircle(
                    highlightStart,
                    indicatorPosY,
                    indicatorItemLength / 2F,
                    paint
                )
            } else {
                var highlightStart = indicatorStartX + itemWidth * (itemCount - highlightPosition - 1)
                //calculate partial highlight
                val partialLength = indicatorItemLength * progress + indicatorItemPadding * progress
                highlightStart += partialLength

                //draw the shifted highlight
                c.drawCircle(
                    highlightStart,
                    indicatorPosY,
                    indicatorItemLength / 2F,
                    paint
                )

            }
        } else {
            if (progress == 0F) {
                //no swipe, draw a normal indicator
                val highlightStart = indicatorStartX + itemWidth * (highlightPosition - 1)
                c.drawCircle(
                    highlightStart,
                    indicatorPosY,
                    indicatorItemLength / 2F,
                    paint
                )
            } else {
                // position is the last visible item, so start one slot back and shift by progress
                var highlightStart = indicatorStartX + itemWidth * (highlightPosition - 1)
                //calculate partial highlight
                val partialLength = indicatorItemLength * progress + indicatorItemPadding * progress
                highlightStart += partialLength

                //draw the shifted highlight
                c.drawCircle(
                    highlightStart,
                    indicatorPosY,
                    indicatorItemLength / 2F,
                    paint
                )

            }
        }

    }


}
