package drawerbase

import androidx.appcompat.app.AppCompatActivity

/** The base of the screens with the navigation drawer (its class name tags the update checks). */
abstract class DrawerBaseActivity : AppCompatActivity()
