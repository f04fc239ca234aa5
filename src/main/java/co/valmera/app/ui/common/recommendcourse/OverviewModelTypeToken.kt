/*
 * Gson type token that lets the overview course model be parsed from JSON.
 */
package co.valmera.app.ui.common.recommendcourse

import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import com.google.gson.reflect.TypeToken

class OverviewModelTypeToken : TypeToken<GetOverviewModel.OverViewCourseModel>()
