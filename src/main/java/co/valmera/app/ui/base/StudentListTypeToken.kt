/*
 * Gson type token for parsing the stored student list JSON.
 */
package co.valmera.app.ui.base

import co.valmera.app.data.model.base.StudentBaseModel
import com.google.gson.reflect.TypeToken
import java.util.ArrayList

class StudentListTypeToken : TypeToken<ArrayList<StudentBaseModel>>()
