/*
 * Declares an empty ViewModel with no state or methods of its own.
 */
package ke.co.kramservice.returns

import androidx.lifecycle.ViewModel

class TotViewModel : ViewModel() {
}
