/*
 * Gson type token for parsing stored JSON into OrganizationDetails.
 */
package co.valmera.app.ui.base

import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import com.google.gson.reflect.TypeToken

class OrganizationDetailsTypeToken : TypeToken<OrganizationDetails>()
