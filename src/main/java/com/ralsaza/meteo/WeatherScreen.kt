/*
 * Draws the weather dashboard: a background image, a scrollable centered column of readings, a
 * round menu button in the top-right corner, a pop-up menu and an About dialog. Readings come from
 * the MqttManager.data map and are looked up by key through dataValue. The connection label comes
 * from MqttManager.state. Both are collected as Compose state, so each new value recomposes the
 * screen. showMenu is copied into menuState, which drives both the scrim and MeteoMenu, and
 * showAbout controls whether AboutDialog is composed at all. Separator and DataRow give the
 * reading rows a shared look.
 */
package com.ralsaza.meteo

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.delay

@Composable
fun WeatherScreen(modifier: Modifier = Modifier) {
    // collectAsState turns each emission of these flows into recomposition, so the labels below
    // always show the latest connection state and map contents.
    val connState by MqttManager.state.collectAsState()
    val data by MqttManager.data.collectAsState()

    val textWhite = Color.White
    val textYellow = Color(0xFFFFEB3B)
    val textPink = Color(0xFFFF80AB)
    val separatorGreen = Color(0xFF00FF00)

    // Версия приложения — читаем один раз
    val context = LocalContext.current
    // With no keys, remember runs this lookup only once while WeatherScreen stays in composition.
    // runCatching turns a failed package lookup into null, and that null, like a null versionName,
    // falls back to a dash.
    val version = remember {
        runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull() ?: "—"
    }

    // Состояние открытия меню и диалога
    var showMenu by remember { mutableStateOf(false) }
    // This flag is kept apart from showMenu so the dialog can stay open after the menu closes;
    // onAbout below changes both in one step.
    var showAbout by remember { mutableStateOf(false) }

    // One transition state is shared by the scrim and MeteoMenu so they animate together. Setting
    // targetState on every recomposition keeps it matched to showMenu, and currentState then
    // follows once the animation finishes.
    val menuState = remember { MutableTransitionState(false) }
    menuState.targetState = showMenu

    Box(modifier = modifier.fillMaxSize()) {

        // Фоновое изображение
        Image(
            painter = painterResource(id = R.drawable.back),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        // ── Основной контент по центру ────────────────────────────────────
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {

            // This makes 18.sp the default line height for every Text inside. Texts that pass
            // their own lineHeight, such as the 30.sp title, override it.
            CompositionLocalProvider(
                LocalTextStyle provides TextStyle(lineHeight = 18.sp)
            ) {

                // Заголовок
                Text(
                    text = "Метео П-Зори",
                    modifier = Modifier.padding(bottom = 4.dp),
                    color = textWhite,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                    fontStyle = FontStyle.Italic,
                    lineHeight = 30.sp
                )

                // Статус соединения
                val statusColor = if (connState == ConnState.CONNECTED) textYellow else Color(0xFFFF5252)
                // Only CONNECTED gets yellow; connecting and disconnected both show in red.
                Text(
                    text = when (connState) {
                        // This when has no else branch, so it has to list every ConnState value,
                        // and any new state needs its own label here.
                        ConnState.CONNECTED    -> "Подключено к серверу"
                        ConnState.CONNECTING   -> "Соединение..."
                        ConnState.DISCONNECTED -> "Нет соединения с сервером"
                    },
                    color = statusColor, fontSize = 15.sp, fontWeight = FontWeight.Bold
                )

                Separator(separatorGreen)

                // Both halves of this row are constant strings; nothing in data changes them.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("информатор: ", color = textYellow, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text("ВКЛЮЧЕН", color = textPink, fontSize = 15.sp, fontStyle = FontStyle.Italic, fontWeight = FontWeight.Bold)
                }

                Separator(separatorGreen)

                // Each reading is a dataValue lookup placed into a template, so a missing or blank
                // key shows "--" with the unit still attached, e.g. "П-Зори: --C".
                DataRow("П-Зори: ${dataValue(data, "/Meteo/dsw1")}C", "Зашеек: ${dataValue(data, "/2001/t.out")}C")
                Separator(separatorGreen)
                DataRow("Гора внеш.: ${dataValue(data, "/2001/t.out2")}C", "Гора помещ.: ${dataValue(data, "/2001/t.dom")}C")
                Separator(separatorGreen)
                Text("Гора Влажность: ${dataValue(data, "/station1/gora/davlenie")}%", color = textWhite, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Separator(separatorGreen)
                // Keys are matched exactly as written, and this one has no leading slash, unlike
                // the others.
                Text("Кандалакша: ${dataValue(data, "max_kand/temp")}C", color = textWhite, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Separator(separatorGreen)
                // No unit is appended to the min and max lines, unlike the temperature rows above.
                Text("Темп. Мин.: ${dataValue(data, "/station1/t.min")}", color = textWhite, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Separator(separatorGreen)
                Text("Темп. Макс: ${dataValue(data, "/station1/t.max")}", color = textWhite, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Separator(separatorGreen)
                Text("Свет: ${dataValue(data, "/Meteo/light")}Lx", color = textWhite, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Separator(separatorGreen)
                DataRow("Восход: ${dataValue(data, "/station1/voshod")}", "Заход: ${dataValue(data, "/station1/zahod")}")
                Separator(separatorGreen)
                DataRow("Давл.: ${dataValue(data, "/Meteo/bmpp")}mm", "Ночь: ${dataValue(data, "/station1/davlnoch")}mm")
                Separator(separatorGreen)

                // This value has no label and is shown monospaced and centered at 13.sp; if the
                // key is absent, the line shows only "--".
                Text(
                    text = dataValue(data, "/station1/dmr"),
                    color = textYellow, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace, textAlign = TextAlign.Center
                )

                Separator(separatorGreen)
                Text("Время передачи репитера: ${dataValue(data, "/station1/uptimerepa")}", color = textYellow, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Separator(separatorGreen)
                Text(
                    "ESP8266: ${dataValue(data, "/station1/timedate")}",
                    color = textYellow, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 2.dp)
                )
                // This trailing line sets its own 18.sp size and 20.sp line height, overriding the
                // 18.sp default from the provider above.
                Text(
                    "...",
                    color = textYellow, fontSize = 18.sp, lineHeight = 20.sp,
                    modifier = Modifier.padding(top = 2.dp)
                )
            }
        }

        // ── Кнопка ⋮ (вертикальное многоточие) в правом верхнем углу ─────
        val menuRotation by animateFloatAsState(
            targetValue = if (showMenu) 90f else 0f,
            animationSpec = tween(250), label = "menuRotation"
        )

        // The button comes after the content column, so the Box draws it on top. A click toggles
        // showMenu, which rotates the glyph through menuRotation (0 to 90 degrees over 250 ms) and
        // sets menuState's target.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 4.dp, end = 8.dp)
                .size(38.dp)
                .clip(CircleShape)
                .background(Color(0x40000000))
                .border(
                    1.dp,
                    Brush.verticalGradient(
                        listOf(Color(0x8800E5FF), Color(0x5500E676))
                    ),
                    CircleShape
                )
                .clickable { showMenu = !showMenu },
            contentAlignment = Alignment.Center
        ) {
            // Вертикальное многоточие (three dots vertical)
            Text(
                text = "⋮",
                color = Color.White,
                fontSize = 20.sp,
                modifier = Modifier.rotate(menuRotation)
            )
        }

        // The overlay stays composed while either flag is true. On opening, targetState turns true
        // first. On closing, targetState turns false, but currentState stays true until the exit
        // animations end, so the fade-out and scale-out can finish before the overlay is removed.
        if (menuState.currentState || menuState.targetState) {
            // This full-size Box lets the scrim cover the whole screen and gives MeteoMenu a
            // parent to align to its top-right corner.
            Box(modifier = Modifier.fillMaxSize()) {
                // scrim — полупрозрачный фон, анимированно появляется/исчезает
                AnimatedVisibility(
                    visibleState = menuState,
                    enter = fadeIn(tween(150)),
                    exit  = fadeOut(tween(150))
                ) {
                    // Tapping anywhere on the scrim closes the menu. Because this overlay is
                    // composed after the menu button, it lies over the button, so a tap on the
                    // button's area while the menu is open lands here.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color(0x44000000))
                            .clickable {
                                // Only showMenu changes here; menuState picks it up on the next
                                // recomposition through the assignment at the top.
                                showMenu = false
                            }
                    )
                }
                // The 48.dp top offset puts the menu under the button, which ends at 4.dp padding
                // plus 38.dp size, i.e. 42.dp, leaving a 6.dp gap.
                MeteoMenu(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 48.dp, end = 8.dp),
                    onAbout = { showMenu = false; showAbout = true },
                    visibleState = menuState
                )
            }
        }


        // ── Диалог "О программе" ──────────────────────────────────────────
        if (showAbout) {
            // The dialog is composed only while showAbout is true, so each opening builds a fresh
            // transition state and replays the entry animation.
            AboutDialog(version = version, onDismiss = { showAbout = false })
        }
    }
}

// ── Кастомное меню ────────────────────────────────────────────────────────────
// AnimatedVisibility управляет колонкой пунктов целиком —
// каждый пункт уже внутри анимируется отдельным LaunchedEffect.
@Composable
fun MeteoMenu(
    visibleState: MutableTransitionState<Boolean>,
    onAbout: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Both enter and exit scale around TransformOrigin(1f, 0f), the top-right corner, so the panel
    // grows out of and shrinks back toward the button it hangs under.
    AnimatedVisibility(
        visibleState = visibleState,
        modifier = modifier,
        enter = fadeIn(tween(180)) +
            scaleIn(tween(220), initialScale = 0.85f, transformOrigin = TransformOrigin(1f, 0f)),
        exit = fadeOut(tween(120)) +
            scaleOut(tween(150), targetScale = 0.85f, transformOrigin = TransformOrigin(1f, 0f))
    ) {
        Column(
            modifier = Modifier
                .width(232.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(
                    Brush.verticalGradient(
                        listOf(Color(0xF21C2C48), Color(0xF20A1220))
                    )
                )
                .border(
                    1.dp,
                    Brush.verticalGradient(
                        listOf(Color(0x9900E5FF), Color(0x6600E676))
                    ),
                    RoundedCornerShape(18.dp)
                )
                .padding(vertical = 6.dp)
        ) {
            // The list is rebuilt on each recomposition and currently holds one entry; the onAbout
            // callback is wrapped, not called, here.
            val items = listOf(
                MenuEntry("ℹ", "О программе") { onAbout() }
            )
            // Each item keeps its own visible flag. LaunchedEffect(Unit) runs once when the item
            // is first composed, waits 50 ms times its index (0, 50, 100 ms for the first three
            // items), and then shows it. The outer AnimatedVisibility drops this content after its
            // exit animation, so reopening the menu composes the items again and replays the
            // stagger.
            items.forEachIndexed { index, entry ->
                var visible by remember { mutableStateOf(false) }
                // Пункты появляются по очереди
                LaunchedEffect(Unit) {
                    delay(50L * index)
                    visible = true
                }
                // Items have only an enter animation. The slide starts at minus half the item's
                // height, so each row drops in from above while fading in.
                AnimatedVisibility(
                    visible = visible,
                    enter = fadeIn(tween(200)) + slideInVertically(tween(220)) { -it / 2 }
                ) {
                    MenuItemRow(entry)
                }
            }
        }
    }
}

/**
 * Draws one menu row: an icon in a tinted circle, then the label.
 */
@Composable
private fun MenuItemRow(entry: MenuEntry) {
    // clickable comes before padding, so the whole padded row, not just the text, responds to
    // taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { entry.onClick() }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon text is centered in a fixed 30.dp circle, so differently sized glyphs take the
        // same space.
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(Color(0x2200E5FF)),
            contentAlignment = Alignment.Center
        ) {
            Text(entry.icon, color = Color(0xFF00E5FF), fontSize = 16.sp)
        }
        Spacer(Modifier.width(12.dp))
        Text(entry.label, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}

/** Вспомогательная функция — берёт значение или возвращает прочерк */
private fun dataValue(data: Map<String, String>, key: String) =
    data[key]?.ifBlank { "--" } ?: "--"

// ── Диалог "О программе" ──────────────────────────────────────────────────────
@Composable
fun AboutDialog(version: String, onDismiss: () -> Unit) {
    // onDismissRequest sends a back press or a tap outside the dialog to the same onDismiss as the
    // close button.
    Dialog(onDismissRequest = onDismiss) {
        // The state starts with currentState false and targetState true, which makes
        // AnimatedVisibility play the enter animation on first composition. Nothing here sets
        // targetState back to false; closing happens when the caller stops composing AboutDialog.
        val state = remember { MutableTransitionState(false).apply { targetState = true } }
        AnimatedVisibility(
            visibleState = state,
            enter = fadeIn(tween(220)) + scaleIn(tween(280), initialScale = 0.8f),
            exit = fadeOut(tween(120)) + scaleOut(tween(150), targetScale = 0.8f)
        ) {
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color(0xF21C2C48))
                    .padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("Метео П-Зори", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text("Версия: $version", color = Color.White, fontSize = 15.sp)
                // As in MenuItemRow, clickable comes before padding, so the 8.dp padding widens
                // the touch area of the close text.
                Text(
                    "Закрыть",
                    modifier = Modifier
                        .clickable { onDismiss() }
                        .padding(8.dp),
                    color = Color(0xFF00E5FF),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

// ── Строка-разделитель ──────────────────────────────────────────────────────────
@Composable
fun Separator(color: Color) {
    // A fixed run of asterisks, limited to one line, clipped and centered at full width, so on a
    // narrow screen both ends are cut instead of wrapping onto a second line.
    Text(
        text = "***************************************************",
        color = color, fontSize = 9.sp, lineHeight = 11.sp,
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center,
        overflow = TextOverflow.Clip,
        maxLines = 1
    )
}

// ── Строка данных "Левая колонка  //  Правая" ────────────────────────────────
@Composable
fun DataRow(leftText: String, rightText: String) {
    // The two texts are joined as left, two spaces, a green "//", two spaces, right. For example,
    // DataRow("A", "B") renders "A  //  B", with only the slashes in green and the rest in the
    // white set below.
    Text(
        text = buildAnnotatedString {
            append(leftText)
            append("  ")
            withStyle(SpanStyle(color = Color(0xFF00FF00))) { append("//") }
            append("  ")
            append(rightText)
        },
        color = Color.White,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold
    )
}
