/*
 * Draws up to ten rows as a tappable node graph on a Canvas and maps taps back to rows. fieldNodes
 * turns rows and links into positioned, sized and coloured nodes for a given size. Drawing and tap
 * handling both call it, so the hit areas match what is on screen. Each frame draws a faint
 * lattice, then the eight heaviest edges, then the nodes. Only the four largest nodes and those
 * with at least three links get labels, and labels are pushed down so they do not overlap.
 */
package dev.lanretix.app

import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import kotlin.math.hypot
import android.graphics.Color as AndroidColor

@Composable
fun TasteField(
    rows: List<ShadeRow>,
    links: List<GraphLink> = emptyList(),
    modifier: Modifier = Modifier,
    onOpen: (ShadeRow) -> Unit,
) {
    // Only the first ten rows become nodes, and the list is rebuilt only when rows changes.
    val picks = remember(rows) { rows.take(10) }
    val paint = remember { nodePaint() }
    Profiled("TasteField") {
        // The gesture block restarts when picks or links change, so taps never test against stale
        // data.
        val taps = modifier.fillMaxWidth().pointerInput(picks, links) {
            // The layout is rebuilt on each tap from the input area's size.
            detectTapGestures { p -> hitNode(p, fieldNodes(picks, links, size.width.toFloat(), size.height.toFloat()))?.let(onOpen) }
        }
        Canvas(taps) {
            // A zero-sized canvas draws nothing.
            if (size.width < 1f || size.height < 1f) return@Canvas
            val nodes = fieldNodes(picks, links, size.width, size.height)
            drawLattice()
            drawEdges(edgePairs(nodes, links))
            drawNodes(nodes, paint)
        }
    }
}

internal fun fieldNodes(rows: List<ShadeRow>, links: List<GraphLink>, w: Float, h: Float): List<FieldNode> {
    // The first row's share is the reference for every node's radius; with no rows it falls back
    // to 1.0.
    val top = rows.firstOrNull()?.share ?: 1.0
    val pos = layoutField(rows, links, w, h).associateBy { it.id }
    val deg = degrees(rows, links)
    return rows.map { row ->
        val p = pos[row.id]
        FieldNode(row, Offset(p?.x ?: 0f, p?.y ?: 0f), fieldRadius(row.share, top),
            if (row.archetype) vibeLook(row.id) else lookAtHash(row.id), deg[row.id] ?: 0)
    }
}

/**
 * Only links with both ends among the rows count. A duplicated link counts twice, and a link from
 * a node to itself adds 2 to that node.
 */
private fun degrees(rows: List<ShadeRow>, links: List<GraphLink>): Map<String, Int> {
    val ids = rows.map { it.id }.toSet()
    val out = mutableMapOf<String, Int>()
    for (lk in links) if (lk.a in ids && lk.b in ids) {
        out[lk.a] = (out[lk.a] ?: 0) + 1
        out[lk.b] = (out[lk.b] ?: 0) + 1
    }
    return out
}

// Nearest node wins, if the tap lands within its radius plus an 18 px margin.
private fun hitNode(p: Offset, nodes: List<FieldNode>): ShadeRow? {
    // With no nodes nothing is hit. Example: for a radius of 20, a tap 30 px from the centre opens
    // the row, because 30 < 38.
    val n = nodes.minByOrNull { dist(p, it.origin) } ?: return null
    return if (dist(p, n.origin) < n.radius + 18) n.row else null
}

private fun dist(a: Offset, b: Offset): Float = hypot((a.x - b.x).toDouble(), (a.y - b.y).toDouble()).toFloat()

private fun DrawScope.drawLattice() {
    val step = 28f
    // Both line sets start one step outside the canvas, so the slanted lines still reach the
    // corners.
    var x = -step
    while (x < size.width + step) {
        drawLine(Cs.accent.copy(alpha = 0.04f), Offset(x, 0f), Offset(x + size.height * 0.18f, size.height), strokeWidth = 1f)
        x += step
    }
    var y = -step
    while (y < size.height + step) {
        drawLine(Cs.accent.copy(alpha = 0.06f), Offset(0f, y), Offset(size.width, y + 8f), strokeWidth = 1f)
        y += step
    }
}

private fun DrawScope.drawEdges(links: List<Triple<FieldNode, FieldNode, Double>>) {
    for ((a, b, w) in links) {
        // Heavier links draw darker and thicker; a weight of 0.5 gives an alpha of 0.22 and a
        // stroke of 1.35 px.
        drawLine(Cs.ink.copy(alpha = 0.08f + 0.28f * w.toFloat()), a.origin, b.origin, strokeWidth = 0.7f + 1.3f * w.toFloat())
    }
}

private fun nodePaint(): Paint = Paint().apply {
    color = AndroidColor.argb(210, 244, 239, 228)
    textAlign = Paint.Align.CENTER
    textSize = 24f
    isFakeBoldText = true
    isAntiAlias = true
}

private fun DrawScope.drawNodes(nodes: List<FieldNode>, paint: Paint) {
    val shown = labelIds(nodes)
    val placed = mutableListOf<RectF>()
    for (n in nodes) {
        val p = n.origin
        val r = n.radius
        // A faint halo at 1.7 times the radius is drawn under the solid disc.
        drawCircle(n.look.mid.copy(alpha = 0.14f), radius = r * 1.7f, center = p)
        drawCircle(n.look.to, radius = r, center = p)
        if (n.row.id in shown) drawLabel(n.row.name, p, r, paint, placed)
    }
}

private fun DrawScope.drawLabel(name: String, p: Offset, r: Float, paint: Paint, placed: MutableList<RectF>) {
    var y = p.y + r + 18f
    // The box is 80 px wide, centred on the node, and spans from 12 px above the baseline to 4 px
    // below it.
    var box = RectF(p.x - 40f, y - 12f, p.x + 40f, y + 4f)
    // Push the label down until it no longer overlaps an already placed one.
    while (placed.any { RectF.intersects(it, box) }) {
        y += 14f
        box = RectF(p.x - 40f, y - 12f, p.x + 40f, y + 4f)
    }
    placed.add(box)
    // The shared Paint centres the text on x because of its CENTER alignment.
    drawContext.canvas.nativeCanvas.drawText(name, p.x, y, paint)
}

private fun labelIds(nodes: List<FieldNode>): Set<String> {
    val top = nodes.sortedByDescending { it.row.share }.take(4).map { it.row.id }
    // A node in both groups is labelled only once.
    return (top + nodes.filter { it.degree >= 3 }.map { it.row.id }).toSet()
}

private fun edgePairs(nodes: List<FieldNode>, links: List<GraphLink>): List<Triple<FieldNode, FieldNode, Double>> {
    val byId = nodes.associateBy { it.row.id }
    // Links with an end outside the nodes are dropped.
    return links.mapNotNull { lk -> Triple(byId[lk.a] ?: return@mapNotNull null, byId[lk.b] ?: return@mapNotNull null, lk.w) }
        .sortedByDescending { it.third }.take(8)
}
