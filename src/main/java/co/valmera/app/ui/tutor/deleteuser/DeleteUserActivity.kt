/*
 * Shows the organisation's registered users in a ListView built in code and removes one after
 * confirmation. loadUsers fetches users on the io scheduler and keeps all but the signed-in user
 * in users. It shows one row per user in the same order, so a tapped position indexes users. A tap
 * opens confirmDelete, whose positive button calls delete; once the backend removes the user,
 * loadUsers runs again. Both requests are added to disposables, which onDestroy disposes.
 */
package co.valmera.app.ui.tutor.deleteuser

import android.app.AlertDialog
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.base.UserBaseModel
import io.reactivex.disposables.CompositeDisposable

/**
 * The organisation's registered users (name and number); tapping one asks to confirm and removes
 * that user from the organisation on the backend.
 */
class DeleteUserActivity : AppCompatActivity() {

    /**
     * Disposed in onDestroy so that no pending request calls back into a finished screen.
     */
    private val disposables = CompositeDisposable()
    /**
     * Kept in the same order as the adapter's rows.
     */
    private val users = ArrayList<UserBaseModel>()
    private lateinit var adapter: ArrayAdapter<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.reg_users)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val list = ListView(this)
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, ArrayList())
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ -> confirmDelete(users[position]) }
        setContentView(list)
        loadUsers()
    }

    private fun loadUsers() {
        // The data manager and schedulers come from the application's tracingComponent. The cast
        // requires the application to be a ValmeraApplication.
        val component = (application as ValmeraApplication).tracingComponent
        val dataManager = component.dataManager()
        disposables.add(dataManager.registeredUsers(dataManager.getAccessToken())
            .subscribeOn(component.schedulerProvider().io())
            .observeOn(component.schedulerProvider().ui())
            .subscribe({ response ->
                users.clear()
                // The signed-in user is not offered: no one removes themselves.
                users.addAll(response.data?.users.orEmpty().filter { it.id != dataManager.getUserId() })
                // Clearing first makes a reload after a removal replace the rows rather than add
                // to them.
                adapter.clear()
                // A missing name or mobile shows as empty text, with two spaces between the two
                // parts.
                adapter.addAll(users.map { "${it.name ?: ""}  ${it.mobile ?: ""}" })
                // Also shown when the signed-in user is the only one registered.
                if (users.isEmpty()) Toast.makeText(this, R.string.no_registered_users, Toast.LENGTH_SHORT).show()
            }, { Toast.makeText(this, R.string.api_default_error, Toast.LENGTH_SHORT).show() }))
    }

    private fun confirmDelete(user: UserBaseModel) {
        // The negative button has no listener, so it only closes the dialog.
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.you_are_about_to_remove_name, user.name ?: ""))
            .setPositiveButton(R.string.delete_user) { _, _ -> delete(user) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun delete(user: UserBaseModel) {
        val component = (application as ValmeraApplication).tracingComponent
        val dataManager = component.dataManager()
        disposables.add(dataManager.removeUser(dataManager.getAccessToken(), user.id)
            .subscribeOn(component.schedulerProvider().io())
            .observeOn(component.schedulerProvider().ui())
            .subscribe({
                Toast.makeText(this, getString(R.string.user_deleted, user.name ?: ""), Toast.LENGTH_SHORT).show()
                // Refetches rather than dropping the row locally, so the list matches the backend.
                loadUsers()
            }, { Toast.makeText(this, R.string.api_default_error, Toast.LENGTH_SHORT).show() }))
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }
}
