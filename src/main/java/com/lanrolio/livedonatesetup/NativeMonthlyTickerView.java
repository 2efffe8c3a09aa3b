/*
 * Renders a ranked list of entries as one scrolling ticker View. updateData builds cached bitmaps:
 * a rounded background, a left label panel and one pill per item. It also builds a sequence of
 * those pills, repeated until it is wide enough to loop. onDraw blits the background, then the
 * pills clipped to the area right of the label, then the label on top. Choreographer frame
 * callbacks advance a fractional scroll offset modulo the loop width and invalidate, but only
 * while the view is attached, visible and has a non-empty loop; detaching or destroy stops them,
 * and destroy also recycles every bitmap.
 */
package com.lanrolio.livedonatesetup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.Choreographer;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Native monthly ticker view: draws a fixed label block and a horizontally scrolling
 * row of cached pill bitmaps, advanced by Choreographer at roughly 30 FPS.
 */
public class NativeMonthlyTickerView extends View implements Choreographer.FrameCallback {

    /**
     * Modèle immuable d'un pill du bandeau PBXH mensuel.
     */
    public static class TickerItem {
        /**
         * Rank selects the pill colours in renderPillBitmap: 0 is the gold style also used by the
         * placeholder pill, 1 and 2 have their own colours, and every other value shares one blue
         * style.
         */
        public final int rank;
        public final String prefix;
        public final String name;
        public final String coins;

        /**
         * Null strings become empty so renderPillBitmap can measure them; an empty part gets zero
         * width and its gap is dropped.
         */
        public TickerItem(int rank, String prefix, String name, String coins) {
            this.rank = rank;
            this.prefix = prefix != null ? prefix : "";
            this.name = name != null ? name : "";
            this.coins = coins != null ? coins : "";
        }
    }

    /** Canvas sizes below these are raised to them before building bitmaps. */
    static final int MIN_CANVAS_WIDTH = 200;
    static final int MIN_CANVAS_HEIGHT = 36;

    /**
     * 32 ms between drawn frames gives about 31 steps per second; doFrame re-posts without moving
     * when a frame arrives sooner, and scheduleNextFrame posts with the same delay.
     */
    private static final long MIN_FRAME_INTERVAL_NS = 32_000_000L; // Chốt khung hình ~30 FPS giới hạn siêu độ mịn, triệt tiêu hao GPU

    // Cached bitmaps for background and label
    private Bitmap bgBitmap;
    private Bitmap labelBitmap;

    // Scrolling loop parameters
    private final List<Bitmap> uniquePillBitmaps = new ArrayList<>();
    /**
     * Holds references into uniquePillBitmaps, repeated in order, so recycling goes through
     * uniquePillBitmaps only.
     */
    private final List<Bitmap> loopSequence = new ArrayList<>();
    private int labelWidthPx = 0;
    /**
     * Kept in [0, loopWidthPx) by the modulo in doFrame and rebuildBitmaps; onDraw shifts the
     * first cycle left by this amount.
     */
    private float scrollOffsetPx = 0f;      // Precise fractional pixel offsets for sub-pixel scrolling
    private float loopWidthPx = 0f;         // Precise fractional pixel width
    private float itemGapPx = 24f;          // Gap between pills, independent of text length
    private float speedPxPerSec = 140f;     // Scrolling velocity

    private long lastStepNs = 0L;
    private long lastDrawNs = 0L;
    /**
     * Prevents posting the callback twice; doFrame clears it on entry and stopAnimationLoop clears
     * it after removing the callback.
     */
    private boolean frameCallbackScheduled = false;
    private boolean attached = false;
    private String lastSignature = "";

    private final Paint drawPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public NativeMonthlyTickerView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    /**
     * Sizes below the minimums are raised; unless the signature matches the previous one, all
     * bitmaps and the loop are rebuilt, the animation is started or stopped by the current state,
     * and a redraw is requested. durationSec sets the target time for one loop.
     */
    public void updateData(String title, List<TickerItem> items, float durationSec, int canvasWidth, int canvasHeight, String signature) {
        int safeWidth = Math.max(canvasWidth, MIN_CANVAS_WIDTH);
        int safeHeight = Math.max(canvasHeight, MIN_CANVAS_HEIGHT);

        // Signature caching: skip rebuilding assets when layout/content is unchanged
        if (signature != null && signature.equals(lastSignature) && bgBitmap != null) {
            return;
        }
        // A null signature never matches, so a null always rebuilds.
        lastSignature = signature != null ? signature : "";
        
        // Rebuild static visuals
        rebuildBitmaps(title, items, durationSec, safeWidth, safeHeight);
        updateAnimationLoopState();
        invalidate();
    }

    private void rebuildBitmaps(String title, List<TickerItem> items, float durationSec, int canvasWidth, int canvasHeight) {
        // Frees the previous bitmaps and empties both pill lists, so the lists below are filled
        // from scratch.
        recycleBitmaps();

        // Tỷ lệ theo chiều cao 76px (KHÔNG scale theo density vì layout widget ở kích thước cố định px)
        final float heightCanvasPx = canvasHeight;
        // All sizes scale from a 76 px design height: a 38 px canvas gives scale 0.5, so
        // borderWidth = max(2, 1.5) = 2.
        final float scale = heightCanvasPx / 76f;
        final float cornerRadius = heightCanvasPx / 2f;
        final float borderWidth = Math.max(2, 3f * scale);
        final float halfBorder = borderWidth / 2f;

        // 1. Draw background envelope
        bgBitmap = Bitmap.createBitmap(canvasWidth, (int)heightCanvasPx, Bitmap.Config.ARGB_8888);
        Canvas bgCanvas = new Canvas(bgBitmap);
        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setColor(0xD90A0F1D); // Dark translucent background
        
        // Insetting by half the stroke keeps the whole border stroke inside the bitmap.
        RectF rect = new RectF(halfBorder, halfBorder, canvasWidth - halfBorder, heightCanvasPx - halfBorder);
        bgCanvas.drawRoundRect(rect, cornerRadius, cornerRadius, bgPaint);

        Paint bgBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgBorderPaint.setStyle(Paint.Style.STROKE);
        bgBorderPaint.setStrokeWidth(borderWidth);
        bgBorderPaint.setColor(0x88FACC15); // Gold/Amber border
        bgCanvas.drawRoundRect(rect, cornerRadius, cornerRadius, bgBorderPaint);

        // 2. Draw label block bitmap
        final String titleText = (title != null && !title.trim().isEmpty()) ? title.trim() : "👑 BẢNG PHONG THẦN THÁNG";
        Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        float labelTextSize = Math.max(14f, heightCanvasPx * 0.305f);
        labelPaint.setTextSize(labelTextSize);
        labelPaint.setColor(0xFFFACC15); // Sunny Yellow
        labelPaint.setLetterSpacing(0.03f);
        labelPaint.setShadowLayer(2f * scale, 0f, 1.5f * scale, 0xCC000000); // vertical drop shadow
        
        float textWidth = labelPaint.measureText(titleText);
        float labelPadding = 28f * scale;
        // Label width is the text plus padding, at least 120*scale and at most the canvas width
        // minus 80*scale. Example at scale 1, width 800, text 300 px: max(300+28+32, 120) = 360,
        // then min(720, 360) = 360.
        labelWidthPx = Math.min(canvasWidth - (int)(80f * scale), Math.max((int)(textWidth + labelPadding + 32f * scale), (int)(120f * scale)));

        labelBitmap = Bitmap.createBitmap(labelWidthPx, (int)heightCanvasPx, Bitmap.Config.ARGB_8888);
        Canvas lblCanvas = new Canvas(labelBitmap);

        // Dark gradient panel, rounded on the left side only
        Path clipPath = new Path();
        // Radii pairs run top-left, top-right, bottom-right, bottom-left, so only the left corners
        // are rounded and the right edge stays square against the scroll area.
        float[] radii = new float[] { cornerRadius, cornerRadius, 0, 0, 0, 0, cornerRadius, cornerRadius };
        clipPath.addRoundRect(new RectF(halfBorder, halfBorder, labelWidthPx, heightCanvasPx - halfBorder), radii, Path.Direction.CW);
        
        // The clip confines the gradient rectangle to the rounded shape; restore drops it before
        // the border is stroked.
        lblCanvas.save();
        lblCanvas.clipPath(clipPath);
        Paint glassPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        glassPaint.setShader(new LinearGradient(0, 0, labelWidthPx, 0, 0xFF1E1B4B, 0xFF0F172A, Shader.TileMode.CLAMP));
        lblCanvas.drawRect(0, 0, labelWidthPx, heightCanvasPx, glassPaint);
        lblCanvas.restore();

        // Border stroke of label
        Paint labelBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelBorderPaint.setStyle(Paint.Style.STROKE);
        labelBorderPaint.setStrokeWidth(borderWidth);
        labelBorderPaint.setColor(0xAAFACC15); // Translucent gold border
        lblCanvas.drawPath(clipPath, labelBorderPaint);

        // Separator line Gold
        Paint sepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sepPaint.setStrokeWidth(Math.max(2, 3f * scale));
        sepPaint.setColor(0xAAFACC15);
        lblCanvas.drawLine(labelWidthPx - borderWidth, halfBorder, labelWidthPx - borderWidth, heightCanvasPx - halfBorder, sepPaint);

        // Draw coronet label text
        Paint.FontMetrics fm = labelPaint.getFontMetrics();
        // Ascent is negative, so subtracting the mean of ascent and descent centres the text box
        // on the bitmap's middle; the pills use the same formula.
        float ty = (heightCanvasPx / 2f) - ((fm.ascent + fm.descent) / 2f);
        lblCanvas.drawText(titleText, labelPadding, ty, labelPaint);

        // 3. Draw Pill bitmaps for items
        Paint rankPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rankPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        float pillPrefixSize = Math.max(15f, heightCanvasPx * 0.33f);
        rankPaint.setTextSize(pillPrefixSize);

        Paint namePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        namePaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        namePaint.setTextSize(Math.max(15f, heightCanvasPx * 0.33f));
        namePaint.setColor(0xFFFFFFFF);

        Paint coinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        coinPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        coinPaint.setTextSize(Math.max(15f, heightCanvasPx * 0.34f));
        coinPaint.setColor(0xFFFACC15);

        // Pills are 74% of the canvas height, at least 24 px, and onDraw centres them vertically.
        int pillH = Math.max(24, Math.round(heightCanvasPx * 0.74f));
        float pillRadius = pillH / 2f;
        float pillPadding = 26f * scale;
        float pillGap = 12f * scale;
        float pillBorder = Math.max(1.8f, 2.5f * scale);
        float pillHalfStroke = pillBorder / 2f;

        // With no items one rank-0 placeholder pill holding only content text is rendered, so the
        // loop always has a pill.
        if (items == null || items.isEmpty()) {
            Bitmap pill = renderPillBitmap(
                0, 
                "🌟 Chào mừng đến với buổi Live! Hãy gửi quà để ghi danh lên Bảng Phong Thần Tháng! 🌟", 
                "", 
                "", 
                pillH, pillRadius, pillPadding, pillGap, pillBorder, pillHalfStroke, rankPaint, namePaint, coinPaint
            );
            uniquePillBitmaps.add(pill);
        } else {
            for (TickerItem item : items) {
                Bitmap pill = renderPillBitmap(
                    item.rank, 
                    item.prefix, 
                    item.name, 
                    item.coins, 
                    pillH, pillRadius, pillPadding, pillGap, pillBorder, pillHalfStroke, rankPaint, namePaint, coinPaint
                );
                uniquePillBitmaps.add(pill);
            }
        }

        // Gap between pills in the loop, separate from pillGap, which spaces the texts inside a
        // pill.
        itemGapPx = Math.max(14f, 40f * scale);

        // 4. Build the scroll loop sequence
        int scrollingAreaWidth = Math.max(200, canvasWidth - labelWidthPx);
        int totalItemsWidth = 0;
        for (Bitmap b : uniquePillBitmaps) {
            totalItemsWidth += b.getWidth() + Math.round(itemGapPx);
        }

        // The loop must cover the scroll area plus 600*scale and be at least 2400*scale. At scale
        // 1 with a 440 px area and three 300 px pills plus 40 px gaps: target 2400, each pass adds
        // 1020, so three passes give nine entries and width 3060.
        int targetLoopWidth = Math.max(scrollingAreaWidth + Math.round(600f * scale), Math.round(2400f * scale));
        int currentCombinedWidth = 0;
        // Whole passes are added, so the width can exceed the target; with ten or more unique
        // pills only one pass is made whatever its width.
        while (currentCombinedWidth < targetLoopWidth) {
            for (Bitmap b : uniquePillBitmaps) {
                loopSequence.add(b);
                currentCombinedWidth += b.getWidth() + Math.round(itemGapPx);
            }
            // Đủ nhiều pill thì chỉ lặp một lượt
            if (uniquePillBitmaps.size() >= 10) break;
        }
        
        // The width includes a gap after the last pill, which separates it from the first pill of
        // the next cycle in onDraw.
        loopWidthPx = Math.max(currentCombinedWidth, 1);
        durationSec = Math.max(durationSec, 10f);
        // Speed aims to cross one loop in durationSec (at least 10 s), clamped to 95..260 px/s at
        // scale 1. Example: 3060 px over 20 s gives 153 px/s; over 10 s it would be 306 and clamps
        // to 260.
        speedPxPerSec = Math.max(95f * scale, Math.min(loopWidthPx / durationSec, 260f * scale));
        
        // Reduces the old offset into the new loop width so scrolling continues without resetting.
        scrollOffsetPx %= loopWidthPx;
    }

    /**
     * Colours come from rank; prefix, content and coins are then drawn left to right, each
     * vertically centred, with empty parts and their gaps skipped.
     */
    private Bitmap renderPillBitmap(int rank, String prefix, String content, String coins, 
                                     int pillH, float pillRadius, float pillPaddingX, float pillPaddingGap, 
                                     float pillBorderWidth, float pillHalfStroke,
                                     Paint rankPaint, Paint namePaint, Paint coinPaint) {
        int rankFill, rankBorder, prefixColor;
        if (rank == 0) {
            prefixColor = 0xFFFACC15;
            rankFill   = 0xF2241C0A;
            rankBorder = 0xFFFACC15;
        } else {
            rankFill   = 0xEB0F172A;
            if (rank == 1) {
                prefixColor = 0xFFE2E8F0;
                rankBorder = 0xFFE2E8F0;
            } else if (rank == 2) {
                prefixColor = 0xFFF59E0B;
                rankBorder = 0xFFF59E0B;
            } else {
                prefixColor = 0xFF38BDF8;
                rankBorder = 0x8C38BDF8;
            }
        }
        rankPaint.setColor(prefixColor);

        String finalContent = content;
        // Content over 36 chars becomes its first 35 plus an ellipsis, 36 in total; length counts
        // UTF-16 units.
        if (content != null && content.length() > 36) {
            finalContent = content.substring(0, 35) + "…";
        } else if (content == null) {
            finalContent = "";
        }

        float prefixWidth = (prefix != null && !prefix.isEmpty()) ? rankPaint.measureText(prefix) : 0f;
        float contentWidth = !finalContent.isEmpty() ? namePaint.measureText(finalContent) : 0f;
        float coinWidth = (coins != null && !coins.isEmpty()) ? coinPaint.measureText(coins) : 0f;

        // A gap is added only between two non-empty parts: prefix and content, then either of
        // those and the coins.
        float gapBetween = (prefixWidth > 0 && contentWidth > 0) ? pillPaddingGap : 0f;
        float gapMid = ((prefixWidth > 0 || contentWidth > 0) && coinWidth > 0) ? pillPaddingGap : 0f;
        float totalWidth = prefixWidth + gapBetween + contentWidth + gapMid + coinWidth + (pillPaddingX * 2);

        // Width is clamped to 60..1800 px; text beyond that is cut off at the bitmap edge.
        int pillW = Math.min(1800, Math.max(60, Math.round(totalWidth)));
        Bitmap pillBitmap = Bitmap.createBitmap(pillW, pillH, Bitmap.Config.ARGB_8888);
        Canvas pillCanvas = new Canvas(pillBitmap);

        Paint rankBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rankBgPaint.setStyle(Paint.Style.FILL);
        rankBgPaint.setColor(rankFill);
        RectF rankRectF = new RectF(pillHalfStroke, pillHalfStroke, pillW - pillHalfStroke, pillH - pillHalfStroke);
        pillCanvas.drawRoundRect(rankRectF, pillRadius, pillRadius, rankBgPaint);

        Paint rankBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rankBorderPaint.setStyle(Paint.Style.STROKE);
        rankBorderPaint.setStrokeWidth(pillBorderWidth);
        rankBorderPaint.setColor(rankBorder);
        pillCanvas.drawRoundRect(rankRectF, pillRadius, pillRadius, rankBorderPaint);

        float xOffset = pillPaddingX;
        if (prefixWidth > 0) {
            Paint.FontMetrics pfm = rankPaint.getFontMetrics();
            float pty = (pillH / 2f) - ((pfm.ascent + pfm.descent) / 2f);
            pillCanvas.drawText(prefix, xOffset, pty, rankPaint);
            xOffset += prefixWidth + pillPaddingGap;
        }

        if (contentWidth > 0) {
            Paint.FontMetrics nfm = namePaint.getFontMetrics();
            float nty = (pillH / 2f) - ((nfm.ascent + nfm.descent) / 2f);
            pillCanvas.drawText(finalContent, xOffset, nty, namePaint);
            xOffset += contentWidth + pillPaddingGap;
        }

        if (coinWidth > 0) {
            Paint.FontMetrics cfm = coinPaint.getFontMetrics();
            float cty = (pillH / 2f) - ((cfm.ascent + cfm.descent) / 2f);
            pillCanvas.drawText(coins, xOffset, cty, coinPaint);
        }

        return pillBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn before the first updateData or after destroy, since both leave the
        // background null.
        if (bgBitmap == null || bgBitmap.isRecycled()) return;

        int width = getWidth();
        int height = getHeight();

        // Draw background container
        canvas.drawBitmap(bgBitmap, 0, 0, drawPaint);

        // Draw scroll loop items with sub-pixel float offsets, clipped to the area right of the label
        if (!loopSequence.isEmpty() && loopWidthPx > 0) {
            float visibleStartX = labelWidthPx;
            // The right padding is a quarter of the height, at least 10 px, and the end stays at
            // least 10 px past the label.
            float visibleEndX = Math.max(labelWidthPx + 10f, width - Math.max(10f, 0.25f * height)); // right-side padding

            canvas.save();
            canvas.clipRect(visibleStartX, 0, visibleEndX, height);

            // With the offset in [0, loopWidthPx), the first cycle starts at or left of the label
            // edge and the second begins exactly one loop width later, where the first ends.
            float baseEdgeX = visibleStartX - scrollOffsetPx;
            
            // Draw two cycles so the loop wraps seamlessly
            for (int cycle = 0; cycle < 2; cycle++) {
                float cycleOffsetX = cycle * loopWidthPx;
                float currentX = baseEdgeX + cycleOffsetX;
                
                if (currentX > visibleEndX) break;
                
                for (int i = 0; i < loopSequence.size(); i++) {
                    Bitmap pill = loopSequence.get(i);
                    float pillW = pill.getWidth();
                    // Only pills overlapping the clip are drawn; positions still advance past
                    // skipped pills.
                    if (currentX + pillW >= visibleStartX && currentX <= visibleEndX) {
                        if (!pill.isRecycled()) {
                            canvas.drawBitmap(pill, currentX, (height - pill.getHeight()) / 2f, drawPaint);
                        }
                    }
                    currentX += pillW + itemGapPx;
                    // Once past the visible end no later pill can show, so the inner loop stops;
                    // the outer check does the same for the second cycle.
                    if (currentX > visibleEndX) break;
                }
            }
            canvas.restore();
        }

        // Draw coronet label
        if (labelBitmap != null && !labelBitmap.isRecycled()) {
            // Drawn last so the label sits above the background and pills.
            canvas.drawBitmap(labelBitmap, 0, 0, drawPaint);
        }
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // Choreographer runs a posted callback once, so the flag is cleared to let
        // scheduleNextFrame post again.
        frameCallbackScheduled = false;
        if (!attached || getVisibility() != VISIBLE || loopSequence.isEmpty() || loopWidthPx <= 0f) {
            return;
        }

        // The first frame after a start only records timestamps, so the offset never jumps by the
        // time spent stopped.
        if (lastStepNs == 0L) {
            lastStepNs = frameTimeNanos;
            lastDrawNs = frameTimeNanos;
            invalidate();
            scheduleNextFrame();
            return;
        }

        if (frameTimeNanos - lastDrawNs < MIN_FRAME_INTERVAL_NS) {
            scheduleNextFrame();
            return;
        }

        // mượt mà 1-to-1 với mượt mà sub-pixel scroll offsets không còn nhảy bậy do nghẽn UI Thread (Jank)
        float deltaSec = (frameTimeNanos - lastStepNs) / 1_000_000_000f;
        // One step covers at most 0.1 s of movement, 15.3 px at 153 px/s, after a long stall.
        float safeDelta = Math.min(deltaSec, 0.1f); // Clamp giới hạn rất nhỏ đề phòng lag mảng lớn
        scrollOffsetPx = (scrollOffsetPx + speedPxPerSec * safeDelta) % loopWidthPx;
        
        lastStepNs = frameTimeNanos;
        lastDrawNs = frameTimeNanos;
        
        invalidate();
        scheduleNextFrame();
    }

    private void scheduleNextFrame() {
        if (frameCallbackScheduled || !attached || getVisibility() != VISIBLE || loopSequence.isEmpty()) {
            return;
        }
        frameCallbackScheduled = true;
        // getInstance is per looper thread, so posting and removing must run on the same thread
        // for removeFrameCallback to find this callback.
        Choreographer.getInstance().postFrameCallbackDelayed(this, 32L);
    }

    private void stopAnimationLoop() {
        if (frameCallbackScheduled) {
            Choreographer.getInstance().removeFrameCallback(this);
            frameCallbackScheduled = false;
        }
        // Zeroed timestamps make the next doFrame act as a fresh start.
        lastStepNs = 0L;
        lastDrawNs = 0L;
    }

    private void updateAnimationLoopState() {
        // Called after each change to attach state, visibility or loop contents, so callbacks run
        // only while all three allow it.
        if (attached && getVisibility() == VISIBLE && !loopSequence.isEmpty()) {
            scheduleNextFrame();
        } else {
            stopAnimationLoop();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        updateAnimationLoopState();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        updateAnimationLoopState();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleared before stopping so scheduleNextFrame refuses any new post.
        attached = false;
        stopAnimationLoop();
        super.onDetachedFromWindow();
    }

    public void destroy() {
        attached = false;
        stopAnimationLoop();
        // Leaves the view blank; a later updateData rebuilds even with the same signature because
        // the background is null.
        recycleBitmaps();
    }

    private void recycleBitmaps() {
        // Cleared before recycling so onDraw never walks references to recycled bitmaps.
        loopSequence.clear();
        // Chỉ giải phóng các bitmap duy nhất — loopSequence dùng chung chúng
        for (Bitmap b : uniquePillBitmaps) {
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
        }
        uniquePillBitmaps.clear();

        if (bgBitmap != null && !bgBitmap.isRecycled()) {
            bgBitmap.recycle();
        }
        bgBitmap = null;

        if (labelBitmap != null && !labelBitmap.isRecycled()) {
            labelBitmap.recycle();
        }
        labelBitmap = null;
    }
}
