/*
 * Draws the shared-session player: a full panel with an output line, a swipeable now-playing card,
 * a progress bar and transport buttons, plus a compact mini player. A nullable Jam flows down into
 * each composable, and every user action goes back up through the caller's callbacks. Only two
 * pieces of local state exist here: the cover's drag offset in SwipeNow, and PlayProgress's clock,
 * which extrapolates position between reports. Dragging the cover left past a threshold calls the
 * same onSkip as the skip button.
 */
package dev.lanretix.app

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Equalizer
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.Speaker
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Draws nothing when hidden. The progress bar appears only when a track is current, and the skip
 * button is disabled with no track or while busy.
 */
@Composable
fun JamPanel(
    jam: Jam?,
    visible: Boolean,
    busy: Boolean,
    playing: Boolean,
    coverUrl: String?,
    fallbacks: List<String>,
    eqOpen: Boolean,
    showEq: Boolean = false,
    onPlay: () -> Unit,
    onPause: () -> Unit,
    onSkip: () -> Unit,
    onOpen: () -> Unit,
    onQueue: () -> Unit,
    onEq: () -> Unit,
    meId: String? = null,
    onClaim: () -> Unit = {}
) {
  // Returning before Profiled means a hidden panel is neither composed nor measured by the
  // profiler wrapper.
  if (!visible) return

  Profiled("JamPanel") {
    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
          // The speaker line is shown even when jam is null, so speakerCopy must handle a null
          // session.
          SpeakerLine(jam, meId, onClaim)
          // NowCard renders nothing when there is no current track, leaving only the speaker line
          // and buttons.
          NowCard(jam, playing, busy, coverUrl, fallbacks, onSkip, onOpen)
          if (jam?.now != null) {
            // Null position or duration is passed through as null; PlayProgress treats both as
            // zero.
            PlayProgress(jam.positionMs?.toDouble(), jam.durationMs?.toDouble(), playing)
          }
          Row(
              horizontalArrangement = Arrangement.spacedBy(18.dp),
              verticalAlignment = Alignment.CenterVertically) {
                // A single button toggles on playing, swapping icon, label and callback together.
                // It stays enabled while busy and only shows loading.
                IconBtn(
                    if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    active = true,
                    enabled = true,
                    loading = busy,
                    description = if (playing) "Pause" else "Play",
                    onClick = if (playing) onPause else onPlay)
                IconBtn(
                    Icons.Filled.SkipNext,
                    enabled = jam?.now != null && !busy,
                    description = "Skip",
                    onClick = onSkip)
                IconBtn(Icons.Filled.QueueMusic, onClick = onQueue)
                // The equalizer button appears only when showEq is set, and it defaults to false.
                if (showEq) IconBtn(Icons.Filled.Equalizer, active = eqOpen, onClick = onEq)
              }
        }
  }
}

@Composable
fun SpeakerLine(jam: Jam?, meId: String?, onClaim: () -> Unit) {
  val context = LocalContext.current
  // Since remember has no keys, the route name is read once when SpeakerLine enters composition
  // and kept across recompositions.
  val routeName = remember { nativeRouteName(context) }
  Row(
      Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(6.dp),
      verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Filled.Speaker, null, Modifier.size(14.dp), tint = Cs.muted)
        // weight(1f) gives the label all spare width, pushing the output icon to the row's end;
        // tapping anywhere on the label calls onClaim.
        Text(
            speakerCopy(jam, routeName, meId),
            modifier = Modifier.weight(1f).clickable { onClaim() },
            color = Cs.muted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1)
        Icon(
            Icons.AutoMirrored.Filled.VolumeUp,
            contentDescription = "Output",
            modifier = Modifier.size(18.dp).clickable { openSpeaker(context) },
            tint = Cs.muted)
      }
}

@Composable
private fun NowCard(
    jam: Jam?,
    playing: Boolean,
    busy: Boolean,
    coverUrl: String?,
    fallbacks: List<String>,
    onSkip: () -> Unit,
    onOpen: () -> Unit
) {
  // Leaves early when either the jam or its current track is null, so SwipeNow always receives a
  // real track.
  val now = jam?.now ?: return

  // The track's own image wins over the panel-level coverUrl.
  SwipeNow(now, playing, busy, now.imageUrl ?: coverUrl, fallbacks, onSkip, onOpen)
}

@Composable
private fun SwipeNow(
    now: JamTrack,
    playing: Boolean,
    busy: Boolean,
    coverUrl: String?,
    fallbacks: List<String>,
    onSkip: () -> Unit,
    onOpen: () -> Unit
) {
  // Horizontal offset of the cover in pixels; the drag handler clamps it to zero or below.
  val drag = remember { Animatable(0f) }
  val scope = rememberCoroutineScope()
  // Dragging the cover left past this distance skips the track.
  val threshold = 88f

  Column(
      verticalArrangement = Arrangement.spacedBy(12.dp),
      horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier.size(220.dp).clip(RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.TopStart) {
              // Drawn first, so it sits under the cover and is revealed as the cover slides left.
              SkipBack(dragX = drag.value)
              // Offset and tilt both follow drag; at -88 px the cover is shifted 88 px left and
              // rotated -4 degrees.
              Box(
                  modifier =
                      Modifier.offset { IntOffset(drag.value.roundToInt(), 0) }
                          .rotate(drag.value / 22f)
                          .fillMaxSize()
                          .pointerInput(now.id, busy) {
                            // On release, skips only when not busy and the offset is at or beyond
                            // -88, then animates back to zero either way.
                            detectHorizontalDragGestures(
                                onDragEnd = {
                                  if (!busy && drag.value <= -threshold) onSkip()
                                  scope.launch { drag.animateTo(0f) }
                                },
                                onHorizontalDrag = { _, dragAmount ->
                                  val target = min(0f, drag.value + dragAmount)
                                  scope.launch { drag.snapTo(target) }
                                })
                          },
                  contentAlignment = Alignment.TopStart) {
                    NowFront(coverUrl, fallbacks, now.id)
                  }
            }
        NowCopy(now, playing, onOpen)
      }

  // Snaps the offset to zero whenever the track changes, so the new cover starts centred.
  LaunchedEffect(now.id) { drag.snapTo(0f) }
}

@Composable
private fun SkipBack(dragX: Float) {
  // Label opacity grows linearly with leftward drag and is full at 140 px; at the 88 px skip
  // threshold it is about 0.63.
  val progress = if (dragX >= 0f) 0f else min(1f, abs(dragX) / 140f)
  Box(
      Modifier.fillMaxSize()
          .background(Brush.horizontalGradient(listOf(SkipLook.from, SkipLook.mid, SkipLook.to))),
      contentAlignment = Alignment.CenterEnd) {
        Text(
            "SKIP",
            modifier = Modifier.padding(end = 24.dp),
            color = SkipLook.ink.copy(alpha = progress),
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp)
      }
}

@Composable
private fun NowFront(coverUrl: String?, fallbacks: List<String>, trackId: String) {
  NowArt(coverUrl, fallbacks, trackId)
}

/**
 * Appends a note to the artist when the track is marked unplayable.
 */
fun artistLine(track: JamTrack): String =
    if (!track.playable) "${track.artist} · can't play here" else track.artist

@Composable
private fun NowCopy(track: JamTrack, playing: Boolean, onOpen: () -> Unit) {
  Column(
      Modifier.fillMaxWidth(),
      horizontalAlignment = Alignment.CenterHorizontally) {
        Row(verticalAlignment = Alignment.CenterVertically) {
              Text(
                  "NOW",
                  color = Cs.muted,
                  fontSize = 11.sp,
                  fontWeight = FontWeight.Bold,
                  letterSpacing = 0.4.sp)
              // The accent dot beside NOW appears only while playing.
              if (playing) {
                Box(
                    modifier =
                        Modifier.padding(start = 8.dp)
                            .size(7.dp)
                            .clip(CircleShape)
                            .background(Cs.accent))
              }
            }
        Text(
            track.title,
            modifier = Modifier.clickable(onClick = onOpen),
            color = Cs.ink,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1)
        Text(artistLine(track), color = Cs.muted, fontSize = 13.sp, maxLines = 1)
        val addedByName = track.addedByName
        // The added-by row is omitted when the name is null or blank.
        if (!addedByName.isNullOrBlank()) {
          Row(
              verticalAlignment = Alignment.CenterVertically,
              horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Face(track.addedByImage, size = 16.dp)
                Text(
                    "Added by $addedByName",
                    color = Cs.muted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1)
              }
        }
        val match = track.match
        // For an inexact match, shows the requested title and the title actually playing, falling
        // back to the requested title when the match has none.
        if (match != null && !match.exact) {
          Text(
              "Looking for  ${track.title}",
              color = Cs.muted,
              fontSize = 12.sp,
              fontWeight = FontWeight.Bold,
              maxLines = 1)
          Text(
              "Playing  ${match.title ?: track.title}",
              color = Cs.muted,
              fontSize = 12.sp,
              fontWeight = FontWeight.Bold,
              maxLines = 1)
        }
      }
}

@Composable
private fun NowArt(coverUrl: String?, fallbacks: List<String>, trackId: String) {
  // Picks art in order: a non-blank cover URL, then a collage of fallbacks, then a solid colour
  // taken from a hash of the track id so each track keeps the same colour.
  when {
    !coverUrl.isNullOrBlank() ->
        AsyncImage(
            model = coverUrl,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop)
    fallbacks.isNotEmpty() -> CoverCollage(fallbacks, trackId)
    else ->
        Box(
            Modifier.fillMaxSize().background(lookAtHash(trackId).mid))
  }
}

@Composable
fun PlayProgress(positionMs: Double?, durationMs: Double?, playing: Boolean) {
  // Null or negative durations become 0, which the code below treats as unknown length.
  val duration = max(durationMs ?: 0.0, 0.0)
  // These start values are kept across recompositions; later reports reach them only through the
  // effect below.
  val basePos = remember { mutableLongStateOf((positionMs ?: 0.0).toLong()) }
  val baseTs = remember { mutableLongStateOf(System.currentTimeMillis()) }
  val shown = remember { mutableLongStateOf(basePos.longValue) }

  // Keyed on positionMs and playing so each new report, and each pause or resume, rebases both the
  // position and its wall-clock timestamp; without resetting baseTs the elapsed time (or the time
  // spent paused) would be added too.
  LaunchedEffect(positionMs, playing) {
    basePos.longValue = (positionMs ?: 0.0).toLong()
    baseTs.longValue = System.currentTimeMillis()
  }

  // Restarts on play state or a new base position and ticks every 400 ms, capping at the duration
  // when known. For example, a base of 60000 with 1200 ms elapsed shows 61200. baseTs is re-read
  // each tick, so a rebase that leaves basePos unchanged still takes effect without a restart.
  LaunchedEffect(playing, basePos.longValue) {
    while (playing) {
      val elapsed = System.currentTimeMillis() - baseTs.longValue
      shown.longValue =
          if (duration <= 0) basePos.longValue + elapsed
          else min(duration.toLong(), basePos.longValue + elapsed)
      delay(400)
    }
    // Once not playing, the display settles on the last reported position.
    shown.longValue = basePos.longValue
  }

  // Bar fill is 0 for unknown length and capped at 1; for example, 61200 of 240000 gives about
  // 0.255.
  val frac =
      if (duration <= 0) 0f
      else min(1.0, shown.longValue.toDouble() / duration).toFloat()

  Column {
    Box(
        modifier = Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(99.dp))
            .background(Cs.line)) {
          Box(
              modifier = Modifier.fillMaxWidth(frac).height(4.dp)
                  .background(Cs.accent, RoundedCornerShape(99.dp)))
        }
    Row(
        Modifier.fillMaxWidth().padding(top = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween) {
      Text(stamp(shown.longValue.toDouble()), color = Cs.muted, fontSize = 11.sp)
      // Shows a placeholder instead of 0:00 when the length is unknown.
      Text(if (duration > 0) stamp(duration) else "--:--", color = Cs.muted, fontSize = 11.sp)
    }
  }
}

/**
 * Truncates to whole seconds, clamps negatives to zero and never rolls minutes into hours: 61200
 * gives 1:01 and 3725000 gives 62:05.
 */
fun stamp(ms: Double): String {
  val sec = max(0, (ms / 1000).toInt())
  val m = sec / 60
  val s = sec % 60
  return "$m:${s.toString().padStart(2, '0')}"
}

/**
 * Needs a session but allows it to have no current track, showing a prompt title and an empty
 * artist line; tapping the cover and text area calls onOpen.
 */
@Composable
fun MiniPlayer(
    jam: Jam,
    playing: Boolean,
    busy: Boolean,
    onOpen: () -> Unit,
    onPlay: () -> Unit,
    onPause: () -> Unit,
    onSkip: () -> Unit
) {
  val now = jam.now

  Profiled("MiniPlayer") {
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Cs.card)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)) {
          Row(
              modifier = Modifier.weight(1f).clickable(onClick = onOpen),
              verticalAlignment = Alignment.CenterVertically,
              horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                CoverImage(now?.imageUrl, modifier = Modifier.size(44.dp))
                Column(modifier = Modifier.weight(1f)) {
                  Text(
                      now?.title ?: "Open this sesh",
                      color = Cs.ink,
                      fontSize = 14.sp,
                      fontWeight = FontWeight.Bold,
                      maxLines = 1)
                  Text(now?.artist ?: "", color = Cs.muted, fontSize = 12.sp, maxLines = 1)
                }
              }
          IconBtn(
              if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
              active = true,
              loading = busy,
              small = true,
              description = if (playing) "Pause" else "Play",
              onClick = if (playing) onPause else onPlay)
          // As in the full panel, skip is disabled with no current track or while busy.
          IconBtn(Icons.Filled.SkipNext, enabled = now != null && !busy, small = true, description = "Skip", onClick = onSkip)
        }
  }
}
