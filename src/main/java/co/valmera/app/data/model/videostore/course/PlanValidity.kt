package co.valmera.app.data.model.videostore.course

import java.io.Serializable

/** A plan's validity (dateValue of dateType), handed to the plan screen so that it refuses a repeat. */
data class PlanValidity(val dateValue: Int, val dateType: Int) : Serializable
