/*
 * Builds a bordered text input on top of BasicTextField, plus a sample composable that shows one
 * fixed instance in a padded row. TextEdit creates a single interaction source and passes it to
 * both BasicTextField and the Material decoration box, so both see the same focus state. It picks
 * a border color from the error, enabled and focus flags. The decoration box wraps the inner field
 * in a Row that draws the border, background, padding and optional icons. Placeholder, label,
 * prefix, shape and colors are left to TextFieldDefaults.DecorationBox.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R

/**
 * Renders a centered, single-line TextEdit 150 dp wide whose onValueChange discards edits, so the
 * shown text never changes.
 */
@Composable
fun TestTextEdit(){

    Row(Modifier.padding(50.dp)) {
        TextEdit(
            value = "xsdsdsds",
            onValueChange = {},
            Modifier.width(150.dp),
            singleLine = true,
            isError = false,
            textAlign = TextAlign.Center
            )

    }

}

/**
 * The field is controlled: it shows only the value it is given, so the caller must store the
 * string passed to onValueChange and pass it back, or typing has no visible effect.
 */
@Composable
fun TextEdit(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    enabled: Boolean = true,
    disabledBackgroundColor: Color = Color.LightGray,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    verticalAlignment: Alignment.Vertical = Alignment.Top,
    readOnly: Boolean = false,
    isError: Boolean = false,
    shape: Shape = TextFieldDefaults.shape,
    textAlign: TextAlign = TextAlign.Unspecified,
    prefix: @Composable() (() -> Unit)? = null,
    colors: TextFieldColors = TextFieldDefaults.colors(
                focusedPlaceholderColor = Color.LightGray,
                unfocusedPlaceholderColor = Color.LightGray,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                errorContainerColor = Color.Transparent,
                errorIndicatorColor = Color.Transparent,
                disabledContainerColor = Color.Transparent,
                disabledIndicatorColor = Color.Transparent
            ),
    placeholder: @Composable (() -> Unit)? = null,
    label: @Composable (() -> Unit)? = null,
    leadingIcon: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
    borderless: Boolean = false,
    contentPadding: PaddingValues = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default
) {


    // Remembered so the same source survives recompositions; a new one each time would lose the
    // focus state.
    val interactionSource = remember { MutableInteractionSource() }
    // A focus change updates this state, which recomposes the function and re-runs the border
    // color choice below.
    val isFocused by interactionSource.collectIsFocusedAsState()
    // Error beats disabled, and disabled beats focus. A focused field with isError true gets the
    // warning color, and a disabled field is gray even when focused. Only an enabled, unfocused,
    // error-free field keeps this default color.
    var borderColor = colorResource(id = R.color.colorPrimaryDark)
    if (isError) {
        borderColor = colorResource(id = R.color.colorWarning)
    } else if (!enabled) {
        borderColor = Color.Gray
    } else {
        if (isFocused) {
            borderColor = colorResource(id = R.color.colorPrimary)
        }
    }




    // Font size is fixed at 15 sp, and only the alignment comes from the caller.
    val textStyle = TextStyle.Default.copy(fontSize = 15.sp, textAlign = textAlign)
    // The caller's modifier goes on BasicTextField, so a width such as 150 dp sizes the whole
    // decorated field, border and icons included.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        enabled = enabled,
        keyboardActions = keyboardActions,
        keyboardOptions = keyboardOptions,
        singleLine = singleLine,
        textStyle = textStyle,
        interactionSource = interactionSource,
        modifier = modifier,
        readOnly = readOnly,
        visualTransformation = visualTransformation,
        decorationBox = { innerTextField ->
            Row(
                modifier = Modifier
                    .border(
                        1.dp,
                        // A borderless field keeps a transparent outline, so its size stays the same.
                        if (borderless) Color.Transparent else borderColor,
                        RoundedCornerShape(
                            dimensionResource(R.dimen.default_border_radius)
                        )
                    )
                    .background(
                        if (enabled) {
                            // An enabled field draws no fill of its own. A disabled one is filled
                            // with disabledBackgroundColor, clipped to the same rounded shape as
                            // the border.
                            Color.Transparent
                        } else {
                            disabledBackgroundColor
                        }, RoundedCornerShape(
                            dimensionResource(R.dimen.default_border_radius)
                        )
                    )
                    .padding(contentPadding)
                ,

                horizontalArrangement = if (textAlign == TextAlign.Center) Arrangement.Center else Arrangement.SpaceBetween,
                verticalAlignment = verticalAlignment
            ) {
                // Leading and trailing icons are drawn in this Row rather than passed to
                // DecorationBox, so they sit outside the text column.
                leadingIcon?.invoke()
                // weight(1f) gives the column all width left after the icons. A centered textAlign
                // also centers the column's content, matching the Row's Center arrangement.
                Column(modifier = Modifier.weight(1f), horizontalAlignment = if (textAlign == TextAlign.Center) Alignment.CenterHorizontally else Alignment.Start) {
                    // Zero content padding here means the outer contentPadding is the only
                    // spacing. The default colors make the indicator and container transparent, so
                    // only the custom border shows.
                    TextFieldDefaults.DecorationBox(
                        value = value,
                        innerTextField = innerTextField,
                        enabled = enabled,
                        singleLine = singleLine,
                        visualTransformation = visualTransformation,
                        interactionSource = interactionSource,
                        isError = isError,
                        placeholder = placeholder,
                        label = label,
                        prefix = prefix,
                        shape = shape,
                        colors = colors,
                        contentPadding = PaddingValues(0.dp)
                    )
                }
                // Drawn last, after the weighted column, so it sits at the row's end.
                if (trailingIcon != null) {
                    trailingIcon()
                }
            }
        }
    )
}
