/*
 * Provides the launcher's composable building blocks, each built from Compose primitives with the
 * Seer palette and shapes. SeerButton, SeerIconButton and SeerMenuItem draw their icons through
 * SeerIcon, so a change there shows up in all three. SeerModal and SeerPopupMenu place caller
 * content in a Dialog or a Popup. The popup is driven by a caller-owned MutableState flag, which
 * it reads to decide whether to show and clears when dismissed. SeerTextField and SeerTabs keep no
 * state of their own and report changes only through their callbacks.
 */
package gg.torvidor.client

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import coil.compose.AsyncImage

// The launcher's own controls, drawn in Seer's colours and shapes.

val SeerFont = FontFamily(Font(R.font.inter_variable))

/**
 * Button whose colours come from variant and whose height, padding, gap, icon size and font size
 * come from btnSize.
 */
@Composable
fun SeerButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: BtnVariant = BtnVariant.Primary,
    btnSize: BtnSize = BtnSize.Md,
    icon: String? = null,
    loading: Boolean = false,
    enabled: Boolean = true,
) {
    // The pair destructures as background then foreground; for example, Danger gives a Seer.danger
    // background with white text.
    val (bg, fg) = when (variant) {
        BtnVariant.Primary -> Seer.primary to Seer.PrimaryInk
        BtnVariant.Secondary -> Seer.raised to Seer.Text
        BtnVariant.Ghost -> Color.Transparent to Seer.Text
        BtnVariant.Subtle -> Seer.panel to Seer.muted
        BtnVariant.Danger -> Seer.danger to Color.White
    }
    // Loading counts as disabled, so a button that is busy cannot be clicked twice.
    val active = enabled && !loading
    // clip comes before background so the fill follows Seer.ctl's shape. padding comes after
    // clickable, so the padded area is also tappable. An inactive button keeps its colour but at
    // 45% alpha.
    Row(
        modifier.height(btnSize.height).clip(Seer.ctl).background(if (active) bg else bg.copy(alpha = 0.45f))
            .clickable(active, role = Role.Button, onClick = onClick).padding(horizontal = btnSize.padX),
        horizontalArrangement = Arrangement.spacedBy(btnSize.gap, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon takes fg so it matches the label colour in every variant.
        if (icon != null) SeerIcon(icon, btnSize.icon, tint = fg)
        // Loading only appends an ellipsis, so "Save" becomes "Save…"; there is no spinner.
        Text(if (loading) "$text…" else text, color = fg, fontSize = btnSize.font.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** No icon art ships: an icon is a plain solid shape in its tint. */
@Composable
fun SeerIcon(name: String, size: Dp, modifier: Modifier = Modifier, tint: Color = Seer.Text) {
    // The shape is inset by a sixth of size on each side, with corners of a fifth. At 18dp that
    // leaves a 12dp square with 3.6dp corners. name becomes the accessibility description.
    Box(modifier.size(size).padding(size / 6).clip(RoundedCornerShape(size / 5)).background(tint).semantics { contentDescription = name })
}

/** An icon's button, which shows the icon's name as its word. */
@Composable
fun SeerIconButton(icon: String, onClick: () -> Unit, modifier: Modifier = Modifier, size: Dp = 36.dp, iconSize: Dp = 18.dp) {
    Row(
        modifier.height(size).clip(Seer.ctl).clickable(role = Role.Button, onClick = onClick).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SeerIcon(icon, iconSize, tint = Seer.muted)
        // The label is derived from the icon name, so "chevron-down" reads "Chevron down".
        Text(icon.replace('-', ' ').replaceFirstChar { it.uppercase() }, color = Seer.muted, fontSize = 12.sp)
    }
}

/**
 * A row for SeerPopupMenu and similar lists: an optional leading icon, label with optional
 * subtitle, and an optional trailing slot.
 */
@Composable
fun SeerMenuItem(
    label: String,
    onClick: () -> Unit,
    leading: String? = null,
    subtitle: String? = null,
    selected: Boolean = false,
    destructive: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
) {
    // destructive recolours the label here and the leading icon below, but not the subtitle.
    val color = if (destructive) Seer.danger else Seer.Text
    Row(
        Modifier.fillMaxWidth().clip(Seer.R6).background(if (selected) Seer.raised else Color.Transparent)
            .clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (leading != null) SeerIcon(leading, 16.dp, tint = if (destructive) Seer.danger else Seer.muted)
        // weight(1f) gives the text column all spare width, which pushes trailing to the far end.
        Column(Modifier.weight(1f)) {
            Text(label, color = color, fontSize = 14.sp)
            if (subtitle != null) Text(subtitle, color = Seer.muted, fontSize = 12.sp)
        }
        trailing?.invoke()
    }
}

/**
 * The 4dp padding is applied outside the 1dp height, so the line takes 9dp of space but only 1dp
 * is filled.
 */
@Composable
fun MenuDivider() = Box(Modifier.fillMaxWidth().padding(vertical = 4.dp).height(1.dp).background(Seer.Line))

@Composable
fun MenuLabel(text: String) =
    Text(text, Modifier.padding(horizontal = 10.dp, vertical = 4.dp), color = Seer.muted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)

/**
 * Single-line text field; password masks the shown characters but leaves value untouched.
 */
@Composable
fun SeerTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    modifier: Modifier = Modifier,
    height: Dp = 40.dp,
    password: Boolean = false,
) {
    BasicTextField(
        value, onValueChange,
        modifier.height(height).clip(Seer.ctl).background(Seer.raised).border(1.dp, Seer.FocusLine, Seer.ctl).padding(horizontal = 12.dp),
        singleLine = true,
        textStyle = TextStyle(color = Seer.Text, fontSize = 14.sp, fontFamily = SeerFont),
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        cursorBrush = SolidColor(Seer.primary),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.CenterStart) {
                // The placeholder shows only while value is empty. It is drawn before inner(), so
                // it lies underneath the cursor.
                if (value.isEmpty()) Text(placeholder, color = Seer.subtle, fontSize = 14.sp)
                // inner() draws the editable text itself; without this call the field would show
                // no text and take no input.
                inner()
            }
        },
    )
}

/** Segmented tabs keyed by the first of each pair; a badge shows a positive count. */
@Composable
fun SeerTabs(
    selected: String,
    tabs: List<Pair<String, String>>,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    badges: Map<String, Int> = emptyMap(),
) {
    // The 3dp inner padding keeps the selected segment's background inset from the track edge.
    Row(modifier.clip(Seer.ctl).background(Seer.panel).padding(3.dp)) {
        for ((key, label) in tabs) {
            // Every tab gets weight(1f), so all tabs share the width equally whatever their label
            // length.
            Row(
                Modifier.weight(1f).clip(Seer.R6).background(if (key == selected) Seer.raised else Color.Transparent)
                    .clickable(role = Role.Tab) { onSelect(key) }.padding(vertical = 7.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(label, color = if (key == selected) Seer.Text else Seer.muted, fontSize = 13.sp)
                // A key missing from badges counts as 0, so only tabs with an entry can show a
                // badge.
                val n = badges[key] ?: 0
                // Zero and negative counts show nothing; a count of 3 draws "3" in a
                // primary-coloured circle.
                if (n > 0) Text("$n", Modifier.clip(CircleShape).background(Seer.primary).padding(horizontal = 6.dp),
                    color = Seer.PrimaryInk, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
fun ViewTitle(text: String) = Text(text, fontSize = 20.sp, fontWeight = FontWeight.Bold)

/**
 * The background is the danger colour at 14% alpha, under text in the full danger colour.
 */
@Composable
fun ErrorBox(text: String) = Text(
    text, Modifier.fillMaxWidth().clip(Seer.ctl).background(Seer.danger.copy(alpha = 0.14f)).padding(12.dp),
    color = Seer.danger, fontSize = 13.sp,
)

/** The user's picture, or their initial while there is none. */
@Composable
fun SeerAvatar(name: String, url: String?, size: Dp) {
    // The initial is drawn first and the image on top, so the letter shows until the image covers
    // it.
    Box(Modifier.size(size).clip(CircleShape).background(Seer.Accent), contentAlignment = Alignment.Center) {
        // Text size is 45% of size, so a 40dp avatar uses 18sp. An empty name gives an empty
        // letter.
        Text(name.take(1).uppercase(), color = Seer.Chrome, fontSize = (size.value * 0.45f).sp, fontWeight = FontWeight.Bold)
        // With a null url no image is requested and the initial stays.
        if (url != null) AsyncImage(url, name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    }
}

/** A player's head: a plain square in a colour that follows the uuid. */
@Composable
fun SkinHead(uuid: String, size: Dp) {
    // The same uuid always gives the same colour. The mask keeps each channel at 0–127 and the add
    // lifts it to 64–191 with no carry, for an opaque result. A masked hash of 0x123456 gives
    // 0xFF527496.
    Box(Modifier.size(size).clip(RoundedCornerShape(size / 6)).background(Color(0xFF000000 or (uuid.hashCode().toLong() and 0x7F7F7F) + 0x404040)))
}

/**
 * Returns a lambda rather than drawing, so a caller can pass it as a slot such as SeerMenuItem's
 * trailing.
 */
fun AccountMenuItemContent(account: Account): @Composable () -> Unit = { SkinHead(account.uuid, 20.dp) }

/**
 * Dialog with a title, caller content and a right-aligned row of caller buttons.
 */
@Composable
fun SeerModal(
    title: String,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
    buttons: @Composable RowScope.() -> Unit,
) {
    // Dialog sends back presses and taps outside to onDismiss; closing the dialog is left to the
    // caller.
    Dialog(onDismiss) {
        // widthIn with fillMaxWidth makes the card fill the dialog width but never exceed 440dp.
        Column(
            Modifier.widthIn(max = 440.dp).fillMaxWidth().popIn().clip(Seer.card).background(Seer.panel).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(title, fontSize = 17.sp, fontWeight = FontWeight.Bold, color = Seer.Text, fontFamily = SeerFont)
            content()
            Spacer(Modifier.height(4.dp))
            // buttons run in a RowScope, spaced 8dp apart and pushed to the column's end.
            Row(Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(8.dp), content = buttons)
        }
    }
}

/** A menu in a popup under its parent, placed by AnchorBelow. */
@Composable
fun SeerPopupMenu(open: MutableState<Boolean>, alignEnd: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    // When open is false nothing is composed, so setting the caller's flag to false is what
    // removes the popup.
    if (!open.value) return
    val density = LocalDensity.current
    // The dp offsets become whole pixels for AnchorBelow; at density 2, 6dp is 12px. The provider
    // is rebuilt only when alignEnd or density changes.
    val position = remember(alignEnd, density) { with(density) { AnchorBelow(alignEnd, 6.dp.roundToPx(), 8.dp.roundToPx()) } }
    // Dismissal clears open, and the next composition returns early above. focusable lets the
    // popup take key input and back presses.
    Popup(popupPositionProvider = position, onDismissRequest = { open.value = false }, properties = PopupProperties(focusable = true)) {
        Column(
            Modifier.width(260.dp).popIn().clip(Seer.card).background(Seer.panel).border(1.dp, Seer.Line, Seer.card).padding(6.dp),
            content = content,
        )
    }
}
