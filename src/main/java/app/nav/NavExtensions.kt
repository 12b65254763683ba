package app.nav

import android.view.View
import androidx.navigation.NavController
import androidx.navigation.Navigation

/**
 * Walks up from this view to its NavController; throws if none is found.
 */
fun View.findNavController(): NavController = Navigation.findNavController(this)
