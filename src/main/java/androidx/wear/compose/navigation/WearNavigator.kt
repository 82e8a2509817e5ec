/*
 * Connects the navigation back stack to Compose UI. navigate pushes each entry with a transition,
 * popBackStack pops with one, and each also updates the observable isPop flag. UI code reads
 * backStack and transitionsInProgress from the navigator state, then calls onTransitionComplete
 * once an entry's transition ends.
 */
package androidx.wear.compose.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination
import androidx.navigation.NavOptions
import androidx.navigation.Navigator
import kotlinx.coroutines.flow.StateFlow

/**
 * Navigator for Wear Compose navigation.
 */
@Navigator.Name("wear-navigator")
class WearNavigator : Navigator<WearNavigator.Destination>() {

    // True when the last back stack change was a pop, false after a navigate.
    internal val isPop = mutableStateOf(false)

    companion object {
        const val NAME = "wear-navigator"
    }

    internal val backStack: StateFlow<List<NavBackStackEntry>>
        get() = state.backStack

    class Destination(
        navigator: WearNavigator,
        internal val content: @Composable (NavBackStackEntry) -> Unit
    ) : NavDestination(navigator)

    override fun navigate(
        entries: List<NavBackStackEntry>,
        navOptions: NavOptions?,
        navigatorExtras: Extras?
    ) {
        /**
         * Entries are pushed in list order, so the last entry ends on top.
         */
        entries.forEach { entry ->
            state.pushWithTransition(entry)
        }
        /**
         * Marks the latest change as forward; popBackStack sets it true.
         */
        isPop.value = false
    }

    override fun createDestination(): Destination {
        // A placeholder destination whose empty content renders nothing.
        return Destination(this) { }
    }

    override fun popBackStack(popUpTo: NavBackStackEntry, savedState: Boolean) {
        state.popWithTransition(popUpTo, savedState)
        isPop.value = true
    }

    internal fun onTransitionComplete(entry: NavBackStackEntry) {
        // Until this runs for an entry, that entry stays in transitionsInProgress.
        state.markTransitionComplete(entry)
    }

    internal val transitionsInProgress: StateFlow<Set<NavBackStackEntry>>
        get() = state.transitionsInProgress
}
