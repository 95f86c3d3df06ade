/*
 * Decodes a QR symbol from an Android bitmap or a raw 8-bit luminance plane and returns its text,
 * or null when nothing decodes. The image is reduced to luminance and binarized by local-mean
 * thresholding over an integral image at several window sizes and offsets. Each binarization is
 * scanned for finder patterns whose 1:1:3:1:1 runs are cross-checked vertically and horizontally.
 * Triples of centers are ordered into corners, and for each candidate version the module grid is
 * sampled through a homography anchored on an alignment ring or through an affine frame. Each grid
 * then has its format read, its mask removed, its blocks Reed-Solomon corrected and its segments
 * parsed, and a plane rotated a quarter turn is tried if the upright one fails.
 */
package org.valrenix.vpn

import android.graphics.Bitmap
import java.nio.charset.StandardCharsets
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Holds no per-call state: every method works on arrays it creates or receives, and the
 * object-level tables are written only while the object is initialised.
 */
object QrDecoder {

    /**
     * A candidate finder center in pixel coordinates; moduleSize is the estimated pixel width of
     * one module and count is how many scan hits were folded into it. The fields are mutable so
     * handlePossibleCenter can merge later hits into a running average.
     */
    data class FinderCenter(var x: Float, var y: Float, var moduleSize: Float, var count: Int = 1)

    /**
     * Copies the ARGB pixels once, converts them to an 8-bit luminance plane and hands it to
     * decodeLuminance; the alpha channel is ignored.
     */
    fun decode(bitmap: Bitmap): String? {
        val width = bitmap.width
        val height = bitmap.height
        /**
         * A version 1 symbol is 21 modules wide, so a smaller image cannot hold one at a pixel or
         * more per module.
         */
        if (width < 21 || height < 21) return null

        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        val luma = ByteArray(width * height)
        for (i in pixels.indices) {
            val pixel = pixels[i]
            val r = (pixel shr 16) and 0xFF
            val g = (pixel shr 8) and 0xFF
            val b = pixel and 0xFF
            // The weights 306, 601 and 117 sum to 1024, so the shift by 10 gives a weighted
            // average in 0..255; pure white (255, 255, 255) gives 255 * 1024 >> 10 = 255. Values
            // above 127 are stored as negative bytes and read back later with and 0xFF.
            luma[i] = ((r * 306 + g * 601 + b * 117) shr 10).toByte()
        }

        return decodeLuminance(luma, width, height)
    }

    /**
     * Expects a row-major plane of width * height bytes. The plane is tried as given first and,
     * only if that fails, once more after a quarter-turn rotation.
     */
    fun decodeLuminance(data: ByteArray, width: Int, height: Int): String? {
        if (width < 21 || height < 21) return null

        decodeSinglePlane(data, width, height)?.let { return it }
        val rotated = rotate90(data, width, height)
        // The rotated plane is height pixels wide and width pixels tall, so the two dimensions are
        // passed swapped.
        return decodeSinglePlane(rotated, height, width)
    }

    /**
     * Builds the integral image once and reuses it for every threshold setting. Divisors 8, 12 and
     * 16 make the window an eighth, twelfth or sixteenth of the shorter side, and offsets 6, 3, 0
     * and 8 lower the local mean by that many grey levels, giving 12 binarizations tried in this
     * order until one decodes.
     */
    private fun decodeSinglePlane(data: ByteArray, width: Int, height: Int): String? {
        val integral = buildIntegral(data, width, height)
        val windowDivisors = intArrayOf(8, 12, 16)
        val offsets = intArrayOf(6, 3, 0, 8)

        for (windowDivisor in windowDivisors) {
            for (offset in offsets) {
                val bits = binarizeFromIntegral(data, integral, width, height, windowDivisor, offset)
                val result = decodeMatrix(bits, width, height)
                if (result != null) return result

                // Only the first setting is also tried with black and white swapped, so
                // light-on-dark symbols cost one extra decode attempt rather than twelve.
                if (windowDivisor == 8 && offset == 6) {
                    val inverted = invertMatrix(bits)
                    val invertedResult = decodeMatrix(inverted, width, height)
                    if (invertedResult != null) return invertedResult
                }
            }
        }

        return null
    }

    /**
     * Finds finder candidates in one binarized matrix and tries triples of the strongest ones
     * until a triple samples and decodes.
     */
    private fun decodeMatrix(bits: Array<BooleanArray>, width: Int, height: Int): String? {
        val initial = findFinderPatterns(bits, width, height)
        if (initial.size < 3) return null

        // Centers hit on at least two scan rows are preferred; if there are none, single hits are
        // used. Ranking by count times moduleSize favors frequent and large hits: count 3 with
        // module 4.0 scores 12 and outranks count 2 with module 5.0 at 10.
        val confident = initial.filter { it.count >= 2 }
        val seed = (if (confident.isNotEmpty()) confident else initial)
            .sortedByDescending { it.count * it.moduleSize }
        // Keeping at most 8 candidates limits the search to 56 unordered triples per matrix.
        val candidates = seed.take(8)
        if (candidates.size < 3) return null

        // The bounds keep i < j < k, so each unordered triple is tried once; orderFinders skips
        // triples whose sizes or geometry do not fit one symbol.
        for (i in 0 until candidates.size - 2) {
            for (j in i + 1 until candidates.size - 1) {
                for (k in j + 1 until candidates.size) {
                    val ordered = orderFinders(candidates[i], candidates[j], candidates[k]) ?: continue
                    sampleAndDecode(bits, width, height, ordered[0], ordered[1], ordered[2])?.let { return it }
                }
            }
        }

        return null
    }

    /**
     * Returns a new matrix with every cell flipped and leaves the source unchanged.
     */
    private fun invertMatrix(src: Array<BooleanArray>): Array<BooleanArray> {
        return Array(src.size) { row ->
            BooleanArray(src[row].size) { col -> !src[row][col] }
        }
    }

    /**
     * Builds a summed-area table with a leading row and column of zeros, so integral[(y + 1) *
     * (width + 1) + x + 1] holds the sum of all pixels at or above row y and at or left of column
     * x. Each cell adds the running sum of its own row to the cell directly above it.
     */
    private fun buildIntegral(data: ByteArray, width: Int, height: Int): IntArray {
        val integral = IntArray((width + 1) * (height + 1))
        val stride = width + 1
        for (y in 0 until height) {
            val rowOffset = y * width
            val prevRow = y * stride
            val nextRow = (y + 1) * stride
            var runningSum = 0
            for (x in 0 until width) {
                runningSum += data[rowOffset + x].toInt() and 0xFF
                integral[nextRow + x + 1] = integral[prevRow + x + 1] + runningSum
            }
        }
        return integral
    }

    /**
     * Marks a pixel black (true) when it is at least offset grey levels darker than the mean of
     * the square window around it. Both sides are multiplied by the pixel count to stay in
     * integers: with count 169, sum 169 * 120 and offset 6 the threshold is 169 * 114, so a pixel
     * of 114 is black and 115 is white.
     */
    private fun binarizeFromIntegral(
        data: ByteArray, integral: IntArray, width: Int, height: Int,
        windowDivisor: Int, offset: Int
    ): Array<BooleanArray> {
        val strideI = width + 1
        // The window never drops below 13 pixels; a 640x480 image with divisor 8 gets max(13, 60)
        // = 60, half 30.
        val windowSize = max(13, min(width, height) / windowDivisor)
        val half = windowSize / 2
        val out = Array(height) { BooleanArray(width) }

        for (y in 0 until height) {
            // Near the borders the window is clipped rather than shifted, so count shrinks and the
            // mean covers fewer pixels.
            val y0 = max(0, y - half)
            val y1 = min(height - 1, y + half)
            val rowBits = out[y]
            val rowBase = y * width
            val topRow = y0 * strideI
            val botRow = (y1 + 1) * strideI

            for (x in 0 until width) {
                val x0 = max(0, x - half)
                val x1 = min(width - 1, x + half)
                val count = (y1 - y0 + 1) * (x1 - x0 + 1)
                // Four-corner lookup: bottom-right, minus the column left of x0, minus the row
                // above y0, plus the overlap counted twice, using the +1 offsets of the padded
                // table.
                val sum = integral[botRow + x1 + 1] - integral[botRow + x0] -
                    integral[topRow + x1 + 1] + integral[topRow + x0]
                val threshold = sum - count * offset
                val pixel = data[rowBase + x].toInt() and 0xFF
                rowBits[x] = pixel * count <= threshold
            }
        }

        return out
    }

    /**
     * Scans rows with a five-state machine in which states 0, 2 and 4 count black runs and states
     * 1 and 3 count white runs. When a white pixel ends the fifth run, the five counts are tested
     * with foundRatio and passing ones go to handlePossibleCenter, which appends to or updates
     * result.
     */
    private fun findFinderPatterns(bits: Array<BooleanArray>, width: Int, height: Int): List<FinderCenter> {
        val result = ArrayList<FinderCenter>()
        val runCounts = IntArray(5)
        // Every row is scanned for images under 640 pixels tall; a 960-pixel-tall image is scanned
        // on every third row.
        val rowStep = max(1, height / 320)

        for (y in 0 until height step rowStep) {
            // Counts restart on each row so no run spans two rows.
            java.util.Arrays.fill(runCounts, 0, 5, 0)
            var state = 0
            val row = bits[y]
            for (x in 0 until width) {
                val black = row[x]
                if (black) {
                    // A black pixel after a white run (odd state) starts the next black run.
                    if ((state and 1) == 1) state++
                    runCounts[state]++
                } else {
                    if ((state and 1) == 1) {
                        runCounts[state]++
                    } else {
                        if (state == 4) {
                            if (foundRatio(runCounts)) {
                                handlePossibleCenter(bits, width, height, runCounts, y, x, result)
                            }
                            // After a five-run window is tested, its last black, white and black
                            // runs become the first three of the next window and the current white
                            // pixel opens run 3, so overlapping patterns are still caught: counts
                            // 1,1,3,1,1 become 3,1,1,1,0 in state 3.
                            runCounts[0] = runCounts[2]
                            runCounts[1] = runCounts[3]
                            runCounts[2] = runCounts[4]
                            runCounts[3] = 1
                            runCounts[4] = 0
                            state = 3
                        } else {
                            // A white pixel after a black run moves to the next white run. At the
                            // start of a row a white pixel moves straight to state 1, leaving
                            // runCounts[0] at zero, so that first window fails foundRatio and is
                            // recovered by the shift above.
                            state++
                            runCounts[state]++
                        }
                    }
                }
            }

            // A pattern whose last black run reaches the right border is tested here, with width
            // standing for the pixel just past the run.
            if (state == 4 && foundRatio(runCounts)) {
                handlePossibleCenter(bits, width, height, runCounts, y, width, result)
            }
        }

        return result
    }

    /**
     * Requires five non-zero runs totalling at least 7, then accepts each run within 72% of one
     * module (three modules for the center) of the 1:1:3:1:1 ideal. For a total of 14 the unit is
     * 2 and the tolerance 1.44, so an outer run must be 1 to 3 pixels and the center 2 to 10.
     */
    private fun foundRatio(counts: IntArray): Boolean {
        var total = 0
        for (v in counts) {
            if (v == 0) return false
            total += v
        }
        if (total < 7) return false
        val unit = total / 7f
        val tol = 0.72f * unit
        return abs(unit - counts[0]) < tol &&
            abs(unit - counts[1]) < tol &&
            abs(3f * unit - counts[2]) < 3f * tol &&
            abs(unit - counts[3]) < tol &&
            abs(unit - counts[4]) < tol
    }

    /**
     * Locates the middle of the center black run, confirms it with a vertical and then a
     * horizontal cross-check, and merges the refined point into a nearby existing center or
     * appends a new one. The center run length is passed as maxCount, which caps every other run
     * in the checks.
     */
    private fun handlePossibleCenter(
        bits: Array<BooleanArray>, width: Int, height: Int,
        counts: IntArray, y: Int, x: Int,
        result: MutableList<FinderCenter>
    ) {
        val stateCount = counts[0] + counts[1] + counts[2] + counts[3] + counts[4]
        // x is the first pixel after the fifth run, so stepping back over runs 4, 3 and half of
        // run 2 lands mid-center: with x = 20 and counts 2,2,6,2,2 this gives 20 - 2 - 2 - 3 = 13.
        val xCenter = x - counts[4] - counts[3] - counts[2] / 2f
        val yCenter = crossCheckVertical(bits, height, y, xCenter.toInt(), counts[2], stateCount)
        if (yCenter.isNaN()) return
        // The horizontal check runs on the row found by the vertical one, so the x it returns is
        // measured through the refined center rather than the scan row.
        val centeredX = crossCheckHorizontal(bits, width, xCenter.toInt(), yCenter.toInt(), counts[2], stateCount)
        if (centeredX.isNaN()) return
        // The module size comes from the scan-row runs, not from the cross-check runs.
        val moduleSize = stateCount / 7f
        for (center in result) {
            val dx = abs(centeredX - center.x)
            val dy = abs(yCenter - center.y)
            val localModule = max(moduleSize, center.moduleSize)
            // Hits within 1.6 of the larger module size on both axes count as the same pattern;
            // the first match in list order absorbs the hit, so entries already in the list are
            // never merged with each other.
            if (dx <= localModule * 1.6f && dy <= localModule * 1.6f) {
                // Merge into the existing center as a running average
                center.count++
                val c = center.count.toFloat()
                // With count now c, the old mean carries weight c - 1: an old x of 100 with c = 3
                // and a new x of 103 give (200 + 103) / 3 = 101.
                center.x = ((center.x * (c - 1f)) + centeredX) / c
                center.y = ((center.y * (c - 1f)) + yCenter) / c
                center.moduleSize = ((center.moduleSize * (c - 1f)) + moduleSize) / c
                return
            }
        }

        result.add(FinderCenter(centeredX, yCenter, moduleSize))
    }

    /**
     * Walks up from startY over the center black run, the white run and the outer black run, then
     * down from startY + 1 the same way, filling counts in top-to-bottom order. Returns NaN when
     * the column meets the top or bottom inside the center or a white run, when any run other than
     * the center exceeds maxCount, or when the ratio test fails; otherwise returns the middle of
     * the center run.
     */
    private fun crossCheckVertical(
        bits: Array<BooleanArray>, height: Int, startY: Int, centerX: Int,
        maxCount: Int, total: Int
    ): Float {
        val counts = IntArray(5)
        var y = startY
        while (y >= 0 && bits[y][centerX]) { counts[2]++; y-- }
        if (y < 0) return Float.NaN
        while (y >= 0 && !bits[y][centerX] && counts[1] <= maxCount) { counts[1]++; y-- }
        if (y < 0 || counts[1] > maxCount) return Float.NaN
        while (y >= 0 && bits[y][centerX] && counts[0] <= maxCount) { counts[0]++; y-- }
        if (counts[0] > maxCount) return Float.NaN

        y = startY + 1
        while (y < height && bits[y][centerX]) { counts[2]++; y++ }
        if (y == height) return Float.NaN
        while (y < height && !bits[y][centerX] && counts[3] <= maxCount) { counts[3]++; y++ }
        if (y == height || counts[3] > maxCount) return Float.NaN
        while (y < height && bits[y][centerX] && counts[4] <= maxCount) { counts[4]++; y++ }
        if (counts[4] > maxCount) return Float.NaN

        val sum = counts[0] + counts[1] + counts[2] + counts[3] + counts[4]
        // Rejects a vertical total 40% or more away from the scan-row total: with total 35, sums
        // of 21 or 49 fail while 22 to 48 pass.
        if (abs(sum - total) * 5 >= total * 2) return Float.NaN
        // y ends one past the lower outer run, so subtracting runs 4, 3 and half of run 2 gives
        // the middle of the center run.
        return if (foundRatio(counts)) (y - counts[4] - counts[3] - counts[2] / 2f) else Float.NaN
    }

    /**
     * Mirrors crossCheckVertical along row centerY, walking left from startX and right from startX
     * + 1 under the same edge, maxCount, 40% and ratio rules, and returns the refined center x or
     * NaN.
     */
    private fun crossCheckHorizontal(
        bits: Array<BooleanArray>, width: Int, startX: Int, centerY: Int,
        maxCount: Int, total: Int
    ): Float {
        val counts = IntArray(5)
        val row = bits[centerY]
        var x = startX
        while (x >= 0 && row[x]) { counts[2]++; x-- }
        if (x < 0) return Float.NaN
        while (x >= 0 && !row[x] && counts[1] <= maxCount) { counts[1]++; x-- }
        if (x < 0 || counts[1] > maxCount) return Float.NaN
        while (x >= 0 && row[x] && counts[0] <= maxCount) { counts[0]++; x-- }
        if (counts[0] > maxCount) return Float.NaN

        x = startX + 1
        while (x < width && row[x]) { counts[2]++; x++ }
        if (x == width) return Float.NaN
        while (x < width && !row[x] && counts[3] <= maxCount) { counts[3]++; x++ }
        if (x == width || counts[3] > maxCount) return Float.NaN
        while (x < width && row[x] && counts[4] <= maxCount) { counts[4]++; x++ }
        if (counts[4] > maxCount) return Float.NaN

        val sum = counts[0] + counts[1] + counts[2] + counts[3] + counts[4]
        if (abs(sum - total) * 5 >= total * 2) return Float.NaN
        return if (foundRatio(counts)) (x - counts[4] - counts[3] - counts[2] / 2f) else Float.NaN
    }

    /**
     * Returns the three centers as top-left, top-right and bottom-left, or null when their module
     * sizes differ by more than a factor of 2.2, a leg from the top-left is under 12 pixels, or
     * the two legs differ by more than 55% of the longer one.
     */
    private fun orderFinders(
        a: FinderCenter, b: FinderCenter, c: FinderCenter
    ): Array<FinderCenter>? {
        val maxModule = max(a.moduleSize, max(b.moduleSize, c.moduleSize))
        val minModule = min(a.moduleSize, min(b.moduleSize, c.moduleSize))
        if (maxModule > minModule * 2.2f) return null

        // The corner opposite the longest side is the top-left finder
        var topLeft: FinderCenter
        var topRight: FinderCenter
        var bottomLeft: FinderCenter
        val abDist = dist(a, b)
        val bcDist = dist(b, c)
        val acDist = dist(a, c)

        // Ties are settled by the order of these tests, so three equal distances make a the
        // top-left.
        if (bcDist >= abDist && bcDist >= acDist) {
            topLeft = a; topRight = b; bottomLeft = c
        } else if (acDist >= abDist && acDist >= bcDist) {
            topLeft = b; topRight = a; bottomLeft = c
        } else {
            topLeft = c; topRight = a; bottomLeft = b
        }

        val ab = dist(topLeft, topRight)
        val ac = dist(topLeft, bottomLeft)
        if (ab < 12f || ac < 12f) return null
        // Legs of 100 and 50 differ by 50, under the limit of 55, and pass; legs of 100 and 40
        // differ by 60 and are rejected.
        if (abs(ab - ac) > max(ab, ac) * 0.55f) return null

        // cross is the z-component of (bottomLeft - topLeft) x (topRight - topLeft). With y
        // growing downward, topLeft (0,0), topRight (10,0) and bottomLeft (0,10) give 10 * 10 - 0
        // * 0 = 100 and are kept, while the same points with the two outer corners exchanged give
        // -100 and are swapped back.
        val cross = (bottomLeft.y - topLeft.y) * (topRight.x - topLeft.x) -
            (bottomLeft.x - topLeft.x) * (topRight.y - topLeft.y)
        if (cross < 0f) {
            val temp = topRight
            topRight = bottomLeft
            bottomLeft = temp
        }

        return arrayOf(topLeft, topRight, bottomLeft)
    }

    private fun dist(a: FinderCenter, b: FinderCenter): Float {
        val dx = a.x - b.x
        val dy = a.y - b.y
        return sqrt(dx * dx + dy * dy)
    }

    /**
     * Estimates the version from finder spacing, then for each candidate version tries a
     * perspective-sampled grid (version 2 and up) and an affine-sampled grid, returning the first
     * that fully decodes.
     */
    private fun sampleAndDecode(
        bits: Array<BooleanArray>, width: Int, height: Int,
        topLeft: FinderCenter, topRight: FinderCenter, bottomLeft: FinderCenter
    ): String? {
        val moduleSize = (topLeft.moduleSize + topRight.moduleSize + bottomLeft.moduleSize) / 3f
        // Centers averaging 0.4 pixels per module or less are rejected before any sampling.
        if (moduleSize <= 0.4f) return null

        val distTR = dist(topLeft, topRight)
        val distBL = dist(topLeft, bottomLeft)
        // Finder centers sit 3.5 modules from their corners, so each leg spans matrixSize - 7 = 4
        // * version + 10 modules. Legs of 180 pixels at module 6 give 30 modules, and (30 - 8) / 4
        // truncates to 5, the version whose span is 30.
        val estimatedVersion = ((((distTR + distBL) / (moduleSize * 2f)).roundToInt() - 8) / 4)

        // Try versions near the estimate first, then every small version
        val tested = BooleanArray(41)
        val candidates = ArrayList<Int>()
        val offsets = intArrayOf(0, -1, 1, -2, 2, -3, 3, -4, 4)
        for (d in offsets) {
            val v = estimatedVersion + d
            // tested stops a version from being listed twice; estimates outside 1..40 add nothing
            // here.
            if (v in 1..40 && !tested[v]) {
                tested[v] = true
                candidates.add(v)
            }
        }
        // Every version from 1 to 15 not already listed is appended, so a poor estimate can still
        // reach a small version.
        for (v in 1..15) {
            if (!tested[v]) {
                tested[v] = true
                candidates.add(v)
            }
        }

        for (version in candidates) {
            val matrixSize = 17 + 4 * version
            // Version 1 is sampled only with the affine frame; for larger versions the affine grid
            // is still tried when the perspective grid is null or fails to decode.
            if (version >= 2) {
                val perspectiveModules = sampleGridPerspective(bits, width, height, matrixSize, topLeft, topRight, bottomLeft)
                if (perspectiveModules != null) {
                    decodeQrGrid(perspectiveModules, matrixSize, version)?.let { return it }
                }
            }
            val affineModules = sampleGridAffine(bits, width, height, matrixSize, topLeft, topRight, bottomLeft)
            decodeQrGrid(affineModules, matrixSize, version)?.let { return it }
        }

        return null
    }

    /**
     * Maps each module to pixels through an affine frame whose origin is the top-left finder
     * center at module (3, 3), with u along the top-right leg and v along the bottom-left leg,
     * each scaled by matrixSize - 7 modules. Samples round to the nearest pixel, and cells falling
     * outside the image stay false.
     */
    private fun sampleGridAffine(
        bits: Array<BooleanArray>, width: Int, height: Int, matrixSize: Int,
        topLeft: FinderCenter, topRight: FinderCenter, bottomLeft: FinderCenter
    ): Array<BooleanArray> {
        val moduleSpan = matrixSize - 7
        val ux = (topRight.x - topLeft.x) / moduleSpan.toFloat()
        val uy = (topRight.y - topLeft.y) / moduleSpan.toFloat()
        val vx = (bottomLeft.x - topLeft.x) / moduleSpan.toFloat()
        val vy = (bottomLeft.y - topLeft.y) / moduleSpan.toFloat()

        val out = Array(matrixSize) { BooleanArray(matrixSize) }
        for (row in 0 until matrixSize) {
            val v = row - 3f
            for (col in 0 until matrixSize) {
                val u = col - 3f
                val sampx = (topLeft.x + u * ux + v * vx).roundToInt()
                val sampy = (topLeft.y + u * uy + v * vy).roundToInt()
                if (sampx in 0 until width && sampy in 0 until height) {
                    out[row][col] = bits[sampy][sampx]
                }
            }
        }
        return out
    }

    /**
     * Samples through a projective map fitted to four points: the three finder centers, 3.5
     * modules in from their corners, and an alignment ring located near module matrixSize - 6.5 on
     * both axes. Returns null when no ring is found or the system is singular. Cells are sampled
     * at their middles (col + 0.5, row + 0.5); those mapping off the image or hitting a near-zero
     * denominator stay false.
     */
    private fun sampleGridPerspective(
        bits: Array<BooleanArray>, width: Int, height: Int, matrixSize: Int,
        topLeft: FinderCenter, topRight: FinderCenter, bottomLeft: FinderCenter
    ): Array<BooleanArray>? {
        val moduleSpan = (matrixSize - 7).toFloat()
        val ux = (topRight.x - topLeft.x) / moduleSpan
        val uy = (topRight.y - topLeft.y) / moduleSpan
        val vx = (bottomLeft.x - topLeft.x) / moduleSpan
        val vy = (bottomLeft.y - topLeft.y) / moduleSpan

        // The expected ring position is extrapolated with the affine frame: matrixSize - 6.5 minus
        // the finder's 3.5 gives its offset in modules along both legs, 15 modules for version 2
        // (size 25). The last argument is the mean leg length in modules.
        val alignCenter = findAlignRing(
            bits, width, height,
            topLeft.x + (matrixSize - 6.5f - 3.5f) * ux + (matrixSize - 6.5f - 3.5f) * vx,
            topLeft.y + (matrixSize - 6.5f - 3.5f) * uy + (matrixSize - 6.5f - 3.5f) * vy,
            (dist(topLeft, topRight) + dist(topLeft, bottomLeft)) / (moduleSpan * 2f)
        ) ?: return null

        // br is the far-axis module coordinate of the top-right and bottom-left finder centers,
        // 3.5 modules in from the opposite edge.
        val br = matrixSize - 3.5f
        val coeffs = solveHomography(
            3.5f, 3.5f, topLeft.x, topLeft.y,
            br, 3.5f, topRight.x, topRight.y,
            matrixSize - 6.5f, matrixSize - 6.5f, alignCenter.first, alignCenter.second,
            3.5f, br, bottomLeft.x, bottomLeft.y
        ) ?: return null

        val out = Array(matrixSize) { BooleanArray(matrixSize) }
        for (row in 0 until matrixSize) {
            val v = row + 0.5f
            for (col in 0 until matrixSize) {
                val u = col + 0.5f
                val den = coeffs[6] * u + coeffs[7] * v + 1f
                if (abs(den) < 1e-6f) continue
                val sampx = ((coeffs[0] * u + coeffs[1] * v + coeffs[2]) / den).roundToInt()
                val sampy = ((coeffs[3] * u + coeffs[4] * v + coeffs[5]) / den).roundToInt()
                if (sampx in 0 until width && sampy in 0 until height) {
                    out[row][col] = bits[sampy][sampx]
                }
            }
        }

        return out
    }

    /**
     * Searches a square of radius max(10, 4.5 modules) pixels around the expected point for a
     * black pixel whose horizontal and vertical runs each measure as a ring. Each candidate is
     * scored by how far its six inner runs are from moduleSize plus a quarter of its distance from
     * the expected point, and the best is returned, or null if none scores above zero.
     */
    private fun findAlignRing(
        bits: Array<BooleanArray>, width: Int, height: Int,
        expectedX: Float, expectedY: Float, moduleSize: Float
    ): Pair<Float, Float>? {
        val searchRadius = max(10, (4.5f * moduleSize).toInt())
        val maxRun = max(3, (2.2f * moduleSize).toInt())
        var bestScore = -1f
        var bestX = expectedX
        var bestY = expectedY

        // The search stays at least 5 pixels from every border; when that leaves an empty range,
        // the loops do not run and null is returned.
        val minY = max(5, expectedY.toInt() - searchRadius)
        val maxY = min(height - 6, expectedY.toInt() + searchRadius)
        for (y in minY..maxY) {
            val minX = max(5, expectedX.toInt() - searchRadius)
            val maxX = min(width - 6, expectedX.toInt() + searchRadius)
            for (x in minX..maxX) {
                if (!bits[y][x]) continue
                val hRuns = measureAlignAxis(bits, width, height, x, y, 1, 0, maxRun) ?: continue
                val vRuns = measureAlignAxis(bits, width, height, x, y, 0, 1, maxRun) ?: continue
                val dx = x - expectedX
                val dy = y - expectedY
                val ratioErr = abs(hRuns[0] - moduleSize) + abs(hRuns[1] - moduleSize) +
                    abs(hRuns[2] - moduleSize) + abs(vRuns[0] - moduleSize) +
                    abs(vRuns[1] - moduleSize) + abs(vRuns[2] - moduleSize)
                val score = 1000f - (ratioErr + sqrt(dx * dx + dy * dy) * 0.25f)
                if (score <= bestScore) continue
                bestScore = score
                // hRuns[4] is the black run right of x and hRuns[3] the part left of it, so half
                // their difference moves x to the middle of that run: 3 pixels right and 1 left
                // shift x by +1.
                bestX = (hRuns[4] - hRuns[3]) / 2f + x
                bestY = (vRuns[4] - vRuns[3]) / 2f + y
            }
        }

        return if (bestScore > 0f) Pair(bestX, bestY) else null
    }

    /**
     * Measures one axis from a black start pixel: back over its black run (c0, including the
     * start) and the white run before it (c1), then forward over the rest of the black run (c2)
     * and the white run after it (c3). Each white run must be non-empty and end on a black pixel
     * inside the image, and every run is capped at maxRun. The result holds c1, the whole black
     * run c0 + c2, c3, then the black pixels left and right of the start.
     */
    private fun measureAlignAxis(
        bits: Array<BooleanArray>, width: Int, height: Int,
        startX: Int, startY: Int, dxStep: Int, dyStep: Int, maxRun: Int
    ): IntArray? {
        var x = startX
        var y = startY
        var c0 = 0
        while (x in 0 until width && y in 0 until height && bits[y][x] && c0 <= maxRun) {
            c0++
            x -= dxStep
            y -= dyStep
        }
        if (c0 > maxRun || x !in 0 until width || y !in 0 until height) return null

        var c1 = 0
        while (x in 0 until width && y in 0 until height && !bits[y][x] && c1 <= maxRun) {
            c1++
            x -= dxStep
            y -= dyStep
        }
        if (c1 == 0 || c1 > maxRun || x !in 0 until width || y !in 0 until height) return null
        if (!bits[y][x]) return null

        x = startX + dxStep
        y = startY + dyStep
        var c2 = 0
        while (x in 0 until width && y in 0 until height && bits[y][x] && c2 <= maxRun) {
            c2++
            x += dxStep
            y += dyStep
        }
        if (c2 > maxRun || x !in 0 until width || y !in 0 until height) return null

        var c3 = 0
        while (x in 0 until width && y in 0 until height && !bits[y][x] && c3 <= maxRun) {
            c3++
            x += dxStep
            y += dyStep
        }
        if (c3 == 0 || c3 > maxRun || x !in 0 until width || y !in 0 until height) return null
        if (!bits[y][x]) return null

        val counts = IntArray(5)
        counts[0] = c1
        counts[1] = c0 + c2
        counts[2] = c3
        counts[3] = c0 - 1
        counts[4] = c2
        return counts
    }

    /**
     * Fits the eight coefficients of x = (a0 u + a1 v + a2) / (a6 u + a7 v + 1), y = (a3 u + a4 v
     * + a5) / (a6 u + a7 v + 1) so that each source point (tx, ty) maps to its target (qx, qy).
     * Each pair gives two linear equations, forming an 8x8 system with the right-hand side in
     * column 8, solved in double precision.
     */
    private fun solveHomography(
        tx0: Float, ty0: Float, qx0: Float, qy0: Float,
        tx1: Float, ty1: Float, qx1: Float, qy1: Float,
        tx2: Float, ty2: Float, qx2: Float, qy2: Float,
        tx3: Float, ty3: Float, qx3: Float, qy3: Float
    ): FloatArray? {
        val srcX = floatArrayOf(tx0, tx1, tx2, tx3)
        val srcY = floatArrayOf(ty0, ty1, ty2, ty3)
        val dstX = floatArrayOf(qx0, qx1, qx2, qx3)
        val dstY = floatArrayOf(qy0, qy1, qy2, qy3)

        val a = Array(8) { DoubleArray(9) }
        for (i in 0 until 4) {
            val sx = srcX[i].toDouble()
            val sy = srcY[i].toDouble()
            val dxi = dstX[i].toDouble()
            val dyi = dstY[i].toDouble()
            // Multiplying the x equation by its denominator gives a0 sx + a1 sy + a2 - a6 sx dx -
            // a7 sy dx = dx, which is this row; the next row is the same for y.
            a[2 * i][0] = sx
            a[2 * i][1] = sy
            a[2 * i][2] = 1.0
            a[2 * i][6] = -sx * dxi
            a[2 * i][7] = -sy * dxi
            a[2 * i][8] = dxi
            a[2 * i + 1][3] = sx
            a[2 * i + 1][4] = sy
            a[2 * i + 1][5] = 1.0
            a[2 * i + 1][6] = -sx * dyi
            a[2 * i + 1][7] = -sy * dyi
            a[2 * i + 1][8] = dyi
        }

        // Gauss-Jordan elimination with partial pivoting
        for (col in 0 until 8) {
            var maxRow = col
            var maxVal = abs(a[col][col])
            for (row in col + 1 until 8) {
                val value = abs(a[row][col])
                if (value > maxVal) {
                    maxVal = value
                    maxRow = row
                }
            }
            // A largest remaining pivot below 1e-9 is treated as a singular system and yields
            // null.
            if (maxVal < 1e-9) return null
            if (maxRow != col) {
                val tmp = a[col]
                a[col] = a[maxRow]
                a[maxRow] = tmp
            }

            val pivot = a[col][col]
            // The pivot row is normalized and the column is cleared from every other row, above
            // and below, so the matrix ends as the identity and column 8 holds the solution.
            for (k in col until 9) a[col][k] /= pivot
            for (row in 0 until 8) {
                if (row == col) continue
                val factor = a[row][col]
                if (factor == 0.0) continue
                for (k in col until 9) a[row][k] -= a[col][k] * factor
            }
        }

        val out = FloatArray(8)
        for (i in 0 until 8) out[i] = a[i][8].toFloat()
        return out
    }

    /**
     * Reads the format, unmasks the data region into codewords, corrects them per block and parses
     * the data bytes; a failure at any stage returns null so the caller moves to the next sampling
     * or version.
     */
    private fun decodeQrGrid(
        bits: Array<BooleanArray>, matrixSize: Int, version: Int
    ): String? {
        val format = readFormatInfo(bits, matrixSize) ?: return null
        // The format index keeps the mask pattern in its low three bits and the level in the next
        // two, numbered as in the second key of EC_BLOCKS.
        val maskPattern = format and 0x07
        val ecLevel = (format shr 3) and 0x03

        val functionMask = buildFunctionMask(matrixSize, version)
        val codewords = readCodewords(bits, functionMask, matrixSize, maskPattern)
        val dataBytes = correctErrors(codewords, version, ecLevel) ?: return null
        return decodeDataStream(dataBytes, version)
    }

    /**
     * Marks every cell that readCodewords must skip because it carries no data: the corner areas,
     * row and column 6, alignment patterns and, from version 7, the version blocks.
     */
    private fun buildFunctionMask(size: Int, version: Int): Array<BooleanArray> {
        val mask = Array(size) { BooleanArray(size) }
        // The top-left 9x9 covers the finder, its separator and the format bits; the other corners
        // take 9x8 and 8x9.
        markRect(size, mask, 0, 0, 9, 9)
        markRect(size, mask, 0, size - 8, 9, 8)
        markRect(size, mask, size - 8, 0, 8, 9)
        // Row 6 and column 6 are marked across the whole symbol.
        for (i in 0 until size) {
            mask[6][i] = true
            mask[i][6] = true
        }
        if (version in 2..40) {
            val positions = ALIGN_POS[version]
            for (cx in positions) {
                for (cy in positions) {
                    // Alignment centers overlapping the three finder corners are skipped and every
                    // other pairing of listed coordinates gets a 5x5 block; for version 2 the list
                    // 6, 18 leaves only (18, 18).
                    if ((cx == 6 && cy == 6) ||
                        (cx == 6 && cy == size - 7) ||
                        (cx == size - 7 && cy == 6)
                    ) continue
                    markRect(size, mask, cx - 2, cy - 2, 5, 5)
                }
            }
        }
        // Versions 7 and up reserve the 6x3 block left of the top-right finder and the 3x6 block
        // above the bottom-left finder.
        if (version >= 7) {
            markRect(size, mask, 0, size - 11, 6, 3)
            markRect(size, mask, size - 11, 0, 3, 6)
        }
        return mask
    }

    /**
     * Marks a rows-by-cols block starting at (row0, col0), dropping cells outside the size x size
     * grid.
     */
    private fun markRect(size: Int, mask: Array<BooleanArray>, row0: Int, col0: Int, rows: Int, cols: Int) {
        for (row in row0 until row0 + rows) {
            for (col in col0 until col0 + cols) {
                if (row in 0 until size && col in 0 until size) mask[row][col] = true
            }
        }
    }

    /**
     * Returns true where the given pattern flips the module at row i, column j; readCodewords XORs
     * this into each data bit. Indices outside 0..7 flip nothing.
     */
    private fun applyMask(maskPattern: Int, i: Int, j: Int): Boolean = when (maskPattern) {
        0 -> (i + j) % 2 == 0
        1 -> i % 2 == 0
        2 -> j % 3 == 0
        3 -> (i + j) % 3 == 0
        4 -> (i / 2 + j / 3) % 2 == 0
        5 -> ((i * j) % 2 + (i * j) % 3) == 0
        6 -> (((i * j) % 2 + (i * j) % 3) % 2) == 0
        7 -> (((i * j) % 3 + (i + j) % 2) % 2) == 0
        else -> false
    }

    /**
     * Reads both copies of the 15-bit format word: f1 around the top-left finder, stepping over
     * row 6 and column 6, and f2 split between the top-right and bottom-left corners. Every table
     * entry is compared with both copies and the index of the closest one within 3 differing bits
     * is returned, so one damaged copy can be outvoted by the other; null means neither copy came
     * that close.
     */
    private fun readFormatInfo(bits: Array<BooleanArray>, size: Int): Int? {
        var f1 = 0
        for (j in 0 until 6) if (bits[8][j]) f1 = f1 or (1 shl (14 - j))
        if (bits[8][7]) f1 = f1 or (1 shl 8)
        if (bits[8][8]) f1 = f1 or (1 shl 7)
        if (bits[7][8]) f1 = f1 or (1 shl 6)
        for (i in 0 until 6) if (bits[i][8]) f1 = f1 or (1 shl i)

        var f2 = 0
        for (i in 0 until 8) if (bits[8][size - 1 - i]) f2 = f2 or (1 shl i)
        for (i in 8 until 15) if (bits[size - 15 + i][8]) f2 = f2 or (1 shl i)

        // Only a strictly smaller distance replaces the best, so on ties the earlier index and the
        // f1 copy win.
        var bestDist = 4
        var bestFormat = -1
        for (i in FORMAT_TABLE.indices) {
            val v = FORMAT_TABLE[i]
            val d1 = Integer.bitCount(f1 xor v)
            if (d1 < bestDist) {
                bestDist = d1
                bestFormat = i
            }
            val d2 = Integer.bitCount(v xor f2)
            if (d2 < bestDist) {
                bestDist = d2
                bestFormat = i
            }
        }

        return if (bestFormat >= 0) bestFormat else null
    }

    /**
     * Walks the data region in two-column strips from the right edge, alternating upward and
     * downward and taking the right column before the left in each row. Function cells are
     * skipped, the mask is removed and bits are packed most significant first; trailing bits that
     * do not fill a byte are dropped.
     */
    private fun readCodewords(
        bits: Array<BooleanArray>, functionMask: Array<BooleanArray>,
        size: Int, maskPattern: Int
    ): IntArray {
        val codewords = ArrayList<Int>()
        var bitBuf = 0
        var bitCount = 0
        var col = size - 1
        var upward = true

        while (col > 0) {
            // On reaching column 6 the strip shifts one left, so the remaining strips pair columns
            // 5 and 4, 3 and 2, then 1 and 0.
            if (col == 6) col--
            for (step in 0 until size) {
                val row = if (upward) size - 1 - step else step
                for (c in col downTo col - 1) {
                    if (functionMask[row][c]) continue
                    val bit = if (bits[row][c]) 1 else 0
                    val masked = if (applyMask(maskPattern, row, c)) 1 else 0
                    bitBuf = (bitBuf shl 1) or (bit xor masked)
                    bitCount++
                    if (bitCount == 8) {
                        codewords.add(bitBuf)
                        bitBuf = 0
                        bitCount = 0
                    }
                }
            }
            upward = !upward
            col -= 2
        }

        return IntArray(codewords.size) { codewords[it] }
    }

    /**
     * Indexed by format value: readFormatInfo returns the index of the nearest entry, so the order
     * of the entries defines the mask and level it reports.
     */
    private val FORMAT_TABLE = intArrayOf(
        0x5412, 0x5125, 0x5E7C, 0x5B4B, 0x45F9, 0x40CE, 0x4F97, 0x4AA0,
        0x77C4, 0x72F3, 0x7DAA, 0x789D, 0x662F, 0x6318, 0x6C41, 0x6976,
        0x1689, 0x13BE, 0x1CE7, 0x19D0, 0x0762, 0x0255, 0x0D0C, 0x083B,
        0x355F, 0x3068, 0x3F31, 0x3A06, 0x24B4, 0x2183, 0x2EDA, 0x2BED
    )

    /**
     * Looks up the block layout for version and level, returning null for a pair with no entry.
     * Version 5 at level 3 has 18, 2, 15, 2, 16: four blocks of 15, 15, 16 and 16 data codewords,
     * 62 data bytes in all, each with 18 EC codewords. Codewords arrive interleaved, so the i-th
     * data codeword of each block is taken in turn (shorter blocks sitting out the last round),
     * then the EC codewords the same way; each block is corrected and its data appended in block
     * order.
     */
    private fun correctErrors(codewords: IntArray, version: Int, ecLevel: Int): ByteArray? {
        val params = EC_BLOCKS[Pair(version, ecLevel)] ?: return null
        val ecPerBlock = params[0]
        val numG1 = params[1]
        val dataG1 = params[2]
        val numG2 = params[3]
        val dataG2 = params[4]
        val numBlocks = numG1 + numG2

        val dataBlocks = Array(numBlocks) { idx -> IntArray(if (idx < numG1) dataG1 else dataG2) }
        val ecBlocks = Array(numBlocks) { IntArray(ecPerBlock) }

        // De-interleave data codewords, then EC codewords
        var pos = 0
        val maxData = max(dataG1, dataG2)
        for (i in 0 until maxData) {
            for (b in 0 until numBlocks) {
                // Slots beyond the codewords actually read stay zero.
                if (i < dataBlocks[b].size && pos < codewords.size) dataBlocks[b][i] = codewords[pos++]
            }
        }
        for (i in 0 until ecPerBlock) {
            for (b in 0 until numBlocks) {
                if (pos < codewords.size) ecBlocks[b][i] = codewords[pos++]
            }
        }

        val result = ByteArray(numG1 * dataG1 + numG2 * dataG2)
        var rpos = 0

        for (b in 0 until numBlocks) {
            val block = IntArray(dataBlocks[b].size + ecPerBlock)
            System.arraycopy(dataBlocks[b], 0, block, 0, dataBlocks[b].size)
            System.arraycopy(ecBlocks[b], 0, block, dataBlocks[b].size, ecPerBlock)
            if (!rsDecode(block, ecPerBlock)) return null
            for (i in dataBlocks[b].indices) result[rpos++] = block[i].toByte()
        }

        return result
    }

    /**
     * Corrects one block in place, its first entry taken as the highest-degree coefficient, using
     * ecCount syndromes at alpha^0 to alpha^(ecCount - 1). Returns true when no syndrome is
     * non-zero or the errors were located and fixed; returns false when the locator is too long,
     * its roots do not match its length, or a derivative evaluates to zero.
     */
    private fun rsDecode(d: IntArray, ecCount: Int): Boolean {
        val syndromes = IntArray(ecCount)
        var hasError = false
        for (i in 0 until ecCount) {
            val a = GF_EXP[i]
            var v = 0
            // Horner evaluation of the block at alpha^i, reading entries from the highest-degree
            // term down.
            for (x in d) v = gfMul(v, a) xor (x and 0xFF)
            syndromes[i] = v
            if (v != 0) hasError = true
        }
        if (!hasError) return true

        // Berlekamp-Massey: find the error locator polynomial
        var c = intArrayOf(1)
        var b = intArrayOf(1)
        var lFsr = 0
        var m = 1
        var bVal = 1

        // c is the current locator, b the locator before the last length change, lFsr its length,
        // m the steps since that change and bVal the discrepancy at that change; each step
        // measures how far c fails to predict syndrome n.
        for (n in 0 until ecCount) {
            var discrepancy = syndromes[n]
            for (i in 1..lFsr) {
                if (i < c.size) discrepancy = discrepancy xor gfMul(c[i], syndromes[n - i])
            }
            if (discrepancy == 0) {
                m++
                continue
            }

            val oldC = c
            val newC = java.util.Arrays.copyOf(c, max(c.size, b.size + m))
            val coeff = gfMul(discrepancy, gfInv(bVal))
            for (i in b.indices) newC[i + m] = newC[i + m] xor gfMul(coeff, b[i])

            // The locator grows only when 2 * lFsr <= n, and then the previous c becomes the new
            // reference b.
            if (lFsr * 2 <= n) {
                lFsr = n + 1 - lFsr
                b = oldC
                bVal = discrepancy
                m = 1
            } else {
                m++
            }
            c = newC
        }

        // ecCount check symbols correct at most ecCount / 2 errors, so 7 EC codewords handle at
        // most 3.
        if (lFsr > ecCount / 2) return false

        // Chien search for the error positions
        val errorPositions = ArrayList<Int>()
        for (i in d.indices) {
            // Position i counts from the end of the array, so the last codeword is i = 0; the
            // locator is evaluated at alpha^-i and a zero marks an error there.
            val x = GF_EXP[(255 - i) % 255]
            var eval = 0
            var xPow = 1
            for (j in 0 until c.size) {
                eval = eval xor gfMul(c[j], xPow)
                xPow = gfMul(xPow, x)
            }
            if (eval == 0) errorPositions.add(i)
        }
        // A root count different from the locator length means the block cannot be corrected and
        // it is rejected.
        if (errorPositions.size != lFsr) return false

        // omega is the error evaluator: the product of the syndrome polynomial and the locator,
        // truncated to ecCount terms.
        val omega = IntArray(ecCount)
        for (i in 0 until ecCount) {
            var v = 0
            for (j in 0..min(i, c.size - 1)) v = v xor gfMul(c[j], syndromes[i - j])
            omega[i] = v
        }

        // Forney algorithm for the error magnitudes
        for (pos in errorPositions) {
            val xInv = GF_EXP[(255 - pos) % 255]
            var num = 0
            var xPow = 1
            for (j in 0 until ecCount) {
                num = num xor gfMul(omega[j], xPow)
                xPow = gfMul(xPow, xInv)
            }
            // den evaluates the formal derivative of the locator; in characteristic 2 only the
            // odd-power terms survive, so j steps 1, 3, 5 and the power of xInv grows by its
            // square each step.
            var den = 0
            var xPowD = 1
            var j = 1
            while (j < c.size) {
                den = den xor gfMul(c[j], xPowD)
                xPowD = gfMul(xPowD, gfMul(xInv, xInv))
                j += 2
            }
            if (den == 0) return false
            // The magnitude is num / den scaled by alpha^pos.
            val magnitude = gfMul(gfMul(num, gfInv(den)), GF_EXP[pos])
            // pos counts from the end, so it maps back to index d.size - 1 - pos.
            val arrayIdx = d.size - 1 - pos
            if (arrayIdx in d.indices) {
                d[arrayIdx] = (d[arrayIdx] xor magnitude) and 0xFF
            }
        }

        return true
    }

    /**
     * GF_EXP holds 512 entries, the 255 powers repeated, so gfMul can index the sum of two logs,
     * at most 508, without a modulo.
     */
    private val GF_EXP: IntArray
    private val GF_LOG: IntArray

    // GF(256) log/antilog tables over the polynomial 0x11D
    init {
        GF_EXP = IntArray(512)
        GF_LOG = IntArray(256)
        var value = 1
        for (i in 0 until 255) {
            GF_EXP[i] = value
            GF_LOG[value] = i
            value = value shl 1
            // Shifting left multiplies by alpha; when the value reaches 9 bits, XOR with 0x11D
            // brings it back into 0..255.
            if (value and 0x100 != 0) value = value xor 0x11D
        }
        for (i in 255 until 512) GF_EXP[i] = GF_EXP[i - 255]
    }

    private fun gfMul(a: Int, b: Int): Int {
        if (a == 0 || b == 0) return 0
        return GF_EXP[GF_LOG[a] + GF_LOG[b]]
    }

    /**
     * Since alpha^255 = 1, alpha^(255 - log a) is the inverse of a; gfInv(1) = GF_EXP[255] = 1.
     */
    private fun gfInv(a: Int): Int = GF_EXP[255 - GF_LOG[a]]

    // Alignment pattern positions for version 2-40
    private val ALIGN_POS: Array<IntArray> = arrayOf(
        intArrayOf(),                                   // v0
        intArrayOf(),                                   // v1
        intArrayOf(6, 18),                              // v2
        intArrayOf(6, 22),                              // v3
        intArrayOf(6, 26),                              // v4
        intArrayOf(6, 30),                              // v5
        intArrayOf(6, 34),                              // v6
        intArrayOf(6, 22, 38),                          // v7
        intArrayOf(6, 24, 42),                          // v8
        intArrayOf(6, 26, 46),                          // v9
        intArrayOf(6, 28, 50),                          // v10
        intArrayOf(6, 30, 54),                          // v11
        intArrayOf(6, 32, 58),                          // v12
        intArrayOf(6, 34, 62),                          // v13
        intArrayOf(6, 26, 46, 66),                      // v14
        intArrayOf(6, 26, 48, 70),                      // v15
        intArrayOf(6, 26, 50, 74),                      // v16
        intArrayOf(6, 30, 54, 78),                      // v17
        intArrayOf(6, 30, 56, 82),                      // v18
        intArrayOf(6, 30, 58, 86),                      // v19
        intArrayOf(6, 34, 62, 90),                      // v20
        intArrayOf(6, 28, 50, 72, 94),                  // v21
        intArrayOf(6, 26, 50, 74, 98),                  // v22
        intArrayOf(6, 30, 54, 78, 102),                 // v23
        intArrayOf(6, 28, 54, 80, 106),                 // v24
        intArrayOf(6, 32, 58, 84, 110),                 // v25
        intArrayOf(6, 30, 58, 86, 114),                 // v26
        intArrayOf(6, 34, 62, 90, 118),                 // v27
        intArrayOf(6, 26, 50, 74, 98, 122),             // v28
        intArrayOf(6, 30, 54, 78, 102, 126),            // v29
        intArrayOf(6, 26, 52, 78, 104, 130),            // v30
        intArrayOf(6, 30, 56, 82, 108, 134),            // v31
        intArrayOf(6, 34, 60, 86, 112, 138),            // v32
        intArrayOf(6, 30, 58, 86, 114, 142),            // v33
        intArrayOf(6, 34, 62, 90, 118, 146),            // v34
        intArrayOf(6, 30, 54, 78, 102, 126, 150),       // v35
        intArrayOf(6, 24, 50, 76, 102, 128, 154),       // v36
        intArrayOf(6, 28, 54, 80, 106, 132, 158),       // v37
        intArrayOf(6, 32, 58, 84, 110, 136, 162),       // v38
        intArrayOf(6, 26, 54, 82, 110, 138, 166),       // v39
        intArrayOf(6, 30, 58, 86, 114, 142, 170),       // v40
    )

    // EC block info: [ecCodewordsPerBlock, g1Blocks, g1DataCodewords, g2Blocks, g2DataCodewords]
    // Level: 1=L, 0=M, 3=Q, 2=H
    private val EC_BLOCKS: Map<Pair<Int, Int>, IntArray> = mapOf(
        // L
        Pair(Pair(1, 1), intArrayOf(7, 1, 19, 0, 0)),
        Pair(Pair(2, 1), intArrayOf(10, 1, 34, 0, 0)),
        Pair(Pair(3, 1), intArrayOf(15, 1, 55, 0, 0)),
        Pair(Pair(4, 1), intArrayOf(20, 1, 80, 0, 0)),
        Pair(Pair(5, 1), intArrayOf(26, 1, 108, 0, 0)),
        Pair(Pair(6, 1), intArrayOf(18, 2, 68, 0, 0)),
        Pair(Pair(7, 1), intArrayOf(20, 2, 78, 0, 0)),
        Pair(Pair(8, 1), intArrayOf(24, 2, 97, 0, 0)),
        Pair(Pair(9, 1), intArrayOf(30, 2, 116, 0, 0)),
        Pair(Pair(10, 1), intArrayOf(18, 2, 68, 2, 69)),
        Pair(Pair(11, 1), intArrayOf(20, 4, 81, 0, 0)),
        Pair(Pair(12, 1), intArrayOf(24, 2, 92, 2, 93)),
        Pair(Pair(13, 1), intArrayOf(26, 4, 107, 0, 0)),
        Pair(Pair(14, 1), intArrayOf(30, 3, 115, 1, 116)),
        Pair(Pair(15, 1), intArrayOf(22, 5, 87, 1, 88)),
        Pair(Pair(16, 1), intArrayOf(24, 5, 98, 1, 99)),
        Pair(Pair(17, 1), intArrayOf(28, 1, 107, 5, 108)),
        Pair(Pair(18, 1), intArrayOf(30, 5, 120, 1, 121)),
        Pair(Pair(19, 1), intArrayOf(28, 3, 113, 4, 114)),
        Pair(Pair(20, 1), intArrayOf(28, 3, 107, 5, 108)),
        Pair(Pair(21, 1), intArrayOf(28, 4, 116, 4, 117)),
        Pair(Pair(22, 1), intArrayOf(28, 2, 111, 7, 112)),
        Pair(Pair(23, 1), intArrayOf(30, 4, 121, 5, 122)),
        Pair(Pair(24, 1), intArrayOf(30, 6, 117, 4, 118)),
        Pair(Pair(25, 1), intArrayOf(26, 8, 106, 4, 107)),
        // M
        Pair(Pair(1, 0), intArrayOf(10, 1, 16, 0, 0)),
        Pair(Pair(2, 0), intArrayOf(16, 1, 28, 0, 0)),
        Pair(Pair(3, 0), intArrayOf(26, 1, 44, 0, 0)),
        Pair(Pair(4, 0), intArrayOf(18, 2, 32, 0, 0)),
        Pair(Pair(5, 0), intArrayOf(24, 2, 43, 0, 0)),
        Pair(Pair(6, 0), intArrayOf(16, 4, 27, 0, 0)),
        Pair(Pair(7, 0), intArrayOf(18, 4, 31, 0, 0)),
        Pair(Pair(8, 0), intArrayOf(22, 2, 38, 2, 39)),
        Pair(Pair(9, 0), intArrayOf(22, 3, 36, 2, 37)),
        Pair(Pair(10, 0), intArrayOf(26, 4, 43, 1, 44)),
        Pair(Pair(11, 0), intArrayOf(30, 1, 50, 4, 51)),
        Pair(Pair(12, 0), intArrayOf(22, 6, 36, 2, 37)),
        Pair(Pair(13, 0), intArrayOf(22, 8, 37, 1, 38)),
        Pair(Pair(14, 0), intArrayOf(24, 4, 40, 5, 41)),
        Pair(Pair(15, 0), intArrayOf(24, 5, 41, 5, 42)),
        Pair(Pair(16, 0), intArrayOf(28, 7, 45, 3, 46)),
        Pair(Pair(17, 0), intArrayOf(28, 10, 46, 1, 47)),
        Pair(Pair(18, 0), intArrayOf(26, 9, 43, 4, 44)),
        Pair(Pair(19, 0), intArrayOf(26, 3, 44, 11, 45)),
        Pair(Pair(20, 0), intArrayOf(26, 3, 41, 13, 42)),
        Pair(Pair(21, 0), intArrayOf(26, 17, 42, 0, 0)),
        Pair(Pair(22, 0), intArrayOf(28, 17, 46, 0, 0)),
        Pair(Pair(23, 0), intArrayOf(28, 4, 47, 14, 48)),
        Pair(Pair(24, 0), intArrayOf(28, 6, 45, 14, 46)),
        Pair(Pair(25, 0), intArrayOf(28, 8, 47, 13, 48)),
        // Q
        Pair(Pair(1, 3), intArrayOf(13, 1, 13, 0, 0)),
        Pair(Pair(2, 3), intArrayOf(22, 1, 22, 0, 0)),
        Pair(Pair(3, 3), intArrayOf(18, 2, 17, 0, 0)),
        Pair(Pair(4, 3), intArrayOf(26, 2, 24, 0, 0)),
        Pair(Pair(5, 3), intArrayOf(18, 2, 15, 2, 16)),
        Pair(Pair(6, 3), intArrayOf(24, 4, 19, 0, 0)),
        Pair(Pair(7, 3), intArrayOf(18, 2, 14, 4, 15)),
        Pair(Pair(8, 3), intArrayOf(22, 4, 18, 2, 19)),
        Pair(Pair(9, 3), intArrayOf(20, 4, 16, 4, 17)),
        Pair(Pair(10, 3), intArrayOf(24, 6, 19, 2, 20)),
        Pair(Pair(11, 3), intArrayOf(28, 4, 22, 4, 23)),
        Pair(Pair(12, 3), intArrayOf(26, 4, 20, 6, 21)),
        Pair(Pair(13, 3), intArrayOf(24, 8, 20, 4, 21)),
        Pair(Pair(14, 3), intArrayOf(20, 11, 16, 5, 17)),
        Pair(Pair(15, 3), intArrayOf(30, 5, 24, 7, 25)),
        Pair(Pair(16, 3), intArrayOf(24, 15, 19, 2, 20)),
        Pair(Pair(17, 3), intArrayOf(28, 1, 22, 15, 23)),
        Pair(Pair(18, 3), intArrayOf(28, 17, 22, 1, 23)),
        Pair(Pair(19, 3), intArrayOf(26, 17, 21, 4, 22)),
        Pair(Pair(20, 3), intArrayOf(30, 15, 24, 5, 25)),
        // H
        Pair(Pair(1, 2), intArrayOf(17, 1, 9, 0, 0)),
        Pair(Pair(2, 2), intArrayOf(28, 1, 16, 0, 0)),
        Pair(Pair(3, 2), intArrayOf(22, 2, 13, 0, 0)),
        Pair(Pair(4, 2), intArrayOf(16, 4, 9, 0, 0)),
        Pair(Pair(5, 2), intArrayOf(22, 2, 11, 2, 12)),
        Pair(Pair(6, 2), intArrayOf(28, 4, 15, 0, 0)),
        Pair(Pair(7, 2), intArrayOf(26, 4, 13, 1, 14)),
        Pair(Pair(8, 2), intArrayOf(26, 4, 14, 2, 15)),
        Pair(Pair(9, 2), intArrayOf(24, 4, 12, 4, 13)),
        Pair(Pair(10, 2), intArrayOf(28, 6, 15, 2, 16)),
        Pair(Pair(11, 2), intArrayOf(24, 3, 12, 8, 13)),
        Pair(Pair(12, 2), intArrayOf(28, 7, 14, 4, 15)),
        Pair(Pair(13, 2), intArrayOf(22, 12, 11, 4, 12)),
        Pair(Pair(14, 2), intArrayOf(24, 11, 12, 5, 13)),
        Pair(Pair(15, 2), intArrayOf(24, 11, 12, 7, 13)),
        Pair(Pair(16, 2), intArrayOf(30, 3, 15, 13, 16)),
        Pair(Pair(17, 2), intArrayOf(28, 2, 14, 17, 15)),
        Pair(Pair(18, 2), intArrayOf(28, 2, 14, 19, 15)),
        Pair(Pair(19, 2), intArrayOf(26, 9, 13, 16, 14)),
        Pair(Pair(20, 2), intArrayOf(28, 15, 15, 10, 16)),
    )

    /**
     * Character values index this string: 0 to 9 are digits, 10 to 35 letters and 36 to 44 the
     * space and symbols.
     */
    private val ALPHANUM = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ \$%*+-./:"

    /**
     * Parses mode-tagged segments until a zero terminator, an unknown mode or fewer than four bits
     * remain, appending each segment's text. Returns null for a truncated segment or an
     * out-of-range value, and also when no text was produced.
     */
    private fun decodeDataStream(data: ByteArray, version: Int): String? {
        var bitPos = 0

        // Reads the next count bits MSB-first, or -1 once the data runs out
        fun readBits(count: Int): Int {
            var result = 0
            for (i in 0 until count) {
                val byteIdx = bitPos shr 3
                if (byteIdx >= data.size) return -1
                val bitIdx = 7 - (bitPos and 7)
                val bit = (data[byteIdx].toInt() shr bitIdx) and 1
                result = (result shl 1) or bit
                bitPos++
            }
            return result
        }

        val sb = StringBuilder()

        while (bitPos + 4 <= data.size * 8) {
            val mode = readBits(4)
            if (mode == 0) break

            when (mode) {
                0x1 -> { // numeric
                    // Count fields widen with version: 10 bits up to version 9, 12 up to 26, 14
                    // above.
                    val countBits = when {
                        version <= 9 -> 10
                        version <= 26 -> 12
                        else -> 14
                    }
                    var remaining = readBits(countBits)
                    if (remaining < 0) return null
                    // Three digits pack into 10 bits, two into 7 and one into 4, and any group
                    // value too large for its digit count is rejected. Eight digits read two
                    // 10-bit groups and one 7-bit group, and a group of 42 is written as 042.
                    while (remaining >= 3) {
                        val v = readBits(10)
                        if (v < 0 || v >= 1000) return null
                        sb.append(String.format(Locale.ROOT, "%03d", v))
                        remaining -= 3
                    }
                    if (remaining == 2) {
                        val v = readBits(7)
                        if (v < 0 || v >= 100) return null
                        sb.append(String.format(Locale.ROOT, "%02d", v))
                    } else if (remaining == 1) {
                        val v = readBits(4)
                        if (v < 0 || v >= 10) return null
                        sb.append(v)
                    }
                }
                0x2 -> { // alphanumeric
                    val countBits = when {
                        version <= 9 -> 9
                        version <= 26 -> 11
                        else -> 13
                    }
                    var remaining = readBits(countBits)
                    if (remaining < 0) return null
                    // Pairs pack as 45 * first + second in 11 bits: 779 splits into 17 and 14,
                    // giving H and E.
                    while (remaining > 1) {
                        val v = readBits(11)
                        if (v < 0) return null
                        val c1 = v / 45
                        val c2 = v % 45
                        if (c1 >= ALPHANUM.length) return null
                        sb.append(ALPHANUM[c1])
                        sb.append(ALPHANUM[c2])
                        remaining -= 2
                    }
                    if (remaining == 1) {
                        val v = readBits(6)
                        if (v < 0 || v >= ALPHANUM.length) return null
                        sb.append(ALPHANUM[v])
                    }
                }
                0x4 -> { // byte
                    // Byte-mode lengths take 8 bits up to version 9 and 16 above; the bytes are
                    // gathered and decoded as UTF-8 together, so a multi-byte character within one
                    // segment decodes whole.
                    val countBits = if (version <= 9) 8 else 16
                    val count = readBits(countBits)
                    if (count < 0) return null
                    val bytes = ByteArray(count)
                    for (i in 0 until count) {
                        val b = readBits(8)
                        if (b < 0) return null
                        bytes[i] = b.toByte()
                    }
                    sb.append(String(bytes, StandardCharsets.UTF_8))
                }
                // The designator is read and dropped: one byte, or a second when the first has its
                // top bit set; later byte segments are still decoded as UTF-8.
                0x7 -> { // ECI
                    val e1 = readBits(8)
                    if (e1 and 0x80 != 0) readBits(8)
                }
                else -> break
            }
        }

        return if (sb.isNotEmpty()) sb.toString() else null
    }

    /**
     * Rotates a row-major plane a quarter turn clockwise: source pixel (x, y) goes to row x,
     * column height - 1 - y of a plane height wide and width tall, so in a 3x2 source pixel (0, 0)
     * lands at column 1, row 0 of the 2x3 result.
     */
    private fun rotate90(src: ByteArray, width: Int, height: Int): ByteArray {
        val rotated = ByteArray(width * height)
        for (y in 0 until height) {
            val srcRow = y * width
            val dstCol = height - 1 - y
            for (x in 0 until width) {
                rotated[x * height + dstCol] = src[srcRow + x]
            }
        }
        return rotated
    }
}
