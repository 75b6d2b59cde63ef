/*
 * Keeps the list of branches from the Realtime Database "branches" node and the URL of the chosen
 * branch, exposing both as read-only StateFlows. Construction registers a value listener that
 * rebuilds the whole list on every change, and reads the saved choice from PreferencesManager.
 * selectBranch updates the flow and persists the URL.
 */
package ru.miteno.wc_irkutsk

import android.util.Log
import androidx.lifecycle.ViewModel
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class BranchViewModel(
    private val preferencesManager: PreferencesManager
) : ViewModel() {
    private val _branches = MutableStateFlow<List<Branch>>(emptyList())
    val branches: StateFlow<List<Branch>> = _branches.asStateFlow()

    private val _selectedUrl = MutableStateFlow<String?>(null)
    val selectedUrl: StateFlow<String?> = _selectedUrl.asStateFlow()

    init {
        loadBranches()
        _selectedUrl.value = preferencesManager.getSelectedBranch()
    }

    private fun loadBranches() {
        val database = Firebase.database
        val branchesRef = database.getReference("branches")

        branchesRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Numeric values arrive from the database as Long
                val branchList = dataSnapshot.children.mapNotNull { snapshot ->
                    try {
                        // Each field is read by hand with a safe cast, so a missing or wrongly
                        // typed child yields its default: ID stored as 7 gives 7, and ID stored as
                        // "7" gives 0.
                        Branch(
                            id = (snapshot.child("ID").value as? Long)?.toInt() ?: 0,
                            address = snapshot.child("ADDRESS").value as? String ?: "",
                            barColor = snapshot.child("BARCOLOR").value as? String ?: "",
                            errMsg = snapshot.child("ERRMSG").value as? String ?: "",
                            name = snapshot.child("NAME").value as? String ?: "",
                            onService = (snapshot.child("ONSERVICE").value as? Long)?.toInt() ?: 0,
                            pingUrl = snapshot.child("PINGURL").value as? String ?: "",
                            showJsErr = (snapshot.child("SHOWJSERR").value as? Long)?.toInt() ?: 0,
                            status = (snapshot.child("STATUS").value as? Long)?.toInt() ?: 0,
                            topic = snapshot.child("TOPIC").value as? String ?: "",
                            url = snapshot.child("URL").value as? String ?: ""
                        )
                    } catch (e: Exception) {
                        // A branch whose parsing throws is logged and dropped by mapNotNull, so
                        // the other branches still load.
                        Log.e("BranchViewModel", "Error parsing branch data", e)
                        null
                    }
                }
                // The flow is replaced with the full new list, not merged with the old one.
                _branches.value = branchList
            }

            // Only logs the error; branches keeps its last value, which is empty if nothing was
            // ever received.
            override fun onCancelled(databaseError: DatabaseError) {
                Log.e("BranchViewModel", "Failed to read branches", databaseError.toException())
            }
        })
    }

    /**
     * The selection is kept as the branch's url string, not its id, both in the flow and in
     * preferences.
     */
    fun selectBranch(branch: Branch) {
        _selectedUrl.value = branch.url
        preferencesManager.saveSelectedBranch(branch.url)
    }
}
