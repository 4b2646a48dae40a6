/*
 * Holds two composable row-content lambdas, each showing one fixed text label with its color taken
 * from a color resource. @JvmField exposes them as mutable static fields.
 */
package ru.jalnezo.simedpatientcommon.authorization.accountManager

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import ru.jalnezo.simedpatientcommon.R

internal object ComposableSingletonsPasswordPageKt {
  @JvmField
  internal var lambda1: @Composable RowScope.() -> Unit = { Text(text = "Я забыл пароль", color = colorResource(id = R.color.colorTextThird)) }

  @JvmField
  internal var lambda2: @Composable RowScope.() -> Unit = { Text(text = "Выйти из профиля", color = colorResource(id = R.color.colorPrimary)) }
}
