package mn;

import android.content.Context;

/**
 * Stand-in for an SDK that no registry serves here: the Application keeps the instance that i()
 * returns for the process and calls nothing else on it.
 */
public class a_2 {

    private static a_2 instance;

    public static synchronized a_2 i(Context context) {
        if (instance == null) instance = new a_2();
        return instance;
    }
}
