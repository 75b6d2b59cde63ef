/*
 * Keeps the chosen branch URL in private SharedPreferences so it survives restarts;
 * getSelectedBranch returns null until a URL is saved.
 */
package ru.miteno.wc_irkutsk

import android.content.Context

/**
 * Хранит выбранный клуб между запусками
 */
class PreferencesManager(context: Context) {
    private val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getSelectedBranch(): String? = preferences.getString(KEY_SELECTED_BRANCH, null)

    fun saveSelectedBranch(url: String) {
        // apply writes to disk in the background, but the next getSelectedBranch already sees the
        // new value.
        preferences.edit().putString(KEY_SELECTED_BRANCH, url).apply()
    }

    companion object {
        private const val PREFS_NAME = "wc_irkutsk_prefs"
        private const val KEY_SELECTED_BRANCH = "selected_branch_url"
    }
}
