/*
 * A function object taking a LazyListScope that holds eleven values and, each time the list
 * builder runs, hands them together with that scope to mainScreenListContent.
 */
package com.bribefen.oneuifm.ui

import androidx.compose.foundation.lazy.LazyListScope
import com.bribefen.oneuifm.FileRepository

// Lazy list content of the main screen; passes its captured state on to mainScreenListContent.
class MainScreenListContent(
    private val flag: Boolean,
    private val action: Function0<*>,
    private val map: Map<*, *>,
    private val onFirst: Function1<*, *>,
    private val items: List<*>,
    private val repo: FileRepository,
    private val onSecond: Function1<*, *>,
    private val moreItems: List<*>,
    private val onThird: Function1<*, *>,
    private val onFourth: Function1<*, *>,
    private val onFifth: Function1<*, *>,
) : (LazyListScope) -> Unit {
    /**
     * The receiver scope arrives as an ordinary parameter and is passed on as the last argument.
     */
    override fun invoke(
      scope: LazyListScope,
    ) {
      // Arguments follow constructor order with the scope last; several share the Function1 type,
      // so swapping two would still compile but wire the wrong callbacks.
      mainScreenListContent(
        flag, action, map, onFirst, items, repo, onSecond, moreItems, onThird, onFourth, onFifth, scope,
      )
    }
  }
