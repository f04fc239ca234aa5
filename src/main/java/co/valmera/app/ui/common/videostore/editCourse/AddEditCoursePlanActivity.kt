/*
 * Builds a plain form in code to add or edit one plan of a course: price, discount, a validity
 * count and unit, and a promoted flag. An existing plan from PARAM_INTENT_EXTRA fills the form.
 * Save checks the inputs in a fixed order and, when they all pass, returns a new
 * MultipleValidityModel with RESULT_OK. The plan's id is kept on edit and is 0 for a new plan.
 */
package co.valmera.app.ui.common.videostore.editCourse

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.videostore.course.MultipleValidityModel
import co.valmera.app.data.model.videostore.course.PlanValidity
import co.valmera.app.ui.base.BaseActivity

/**
 * Adds or edits one plan of a course with multiple validities: its price, discount and validity.
 * A plan with the validity of another plan is refused. Hands back PARAM_IS_EDIT and PARAM_DATA.
 */
class AddEditCoursePlanActivity : BaseActivity() {

    private lateinit var price: EditText
    private lateinit var discount: EditText
    private lateinit var validity: EditText
    private lateinit var validityType: Spinner
    private lateinit var promoted: CheckBox

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val plan = intent.getParcelableExtra<MultipleValidityModel>("PARAM_INTENT_EXTRA")
        val isEdit = intent.getBooleanExtra("PARAM_IS_EDIT", false)
        @Suppress("UNCHECKED_CAST")
        val existing = intent.getSerializableExtra("PARAM_EXISTING_PLANS_LIST") as? ArrayList<PlanValidity> ?: ArrayList()
        // Ids 1, 2 and 3 are the validity units day, month and year, and the spinner shows them in
        // that order.
        val types = arrayListOf(NameId(getString(R.string.day), 1), NameId(getString(R.string.month), 2), NameId(getString(R.string.year), 3))

        val form = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        price = EditText(this).apply { setHint(R.string.label_course_price); inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL }
        discount = EditText(this).apply { setHint(R.string.label_course_discount); inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL }
        validity = EditText(this).apply { setHint(R.string.label_course_validity); inputType = InputType.TYPE_CLASS_NUMBER }
        validityType = Spinner(this).apply { adapter = ArrayAdapter(this@AddEditCoursePlanActivity, android.R.layout.simple_spinner_dropdown_item, types) }
        promoted = CheckBox(this)
        val save = Button(this).apply { setText(R.string.label_save) }
        listOf(price, discount, validity, validityType, promoted, save).forEach { form.addView(it) }
        setContentView(form)

        plan?.let {
            price.setText(it.price?.toString() ?: "")
            discount.setText(it.discount?.toString() ?: "")
            validity.setText(it.dateValue?.toString() ?: "")
            // An unknown dateType makes indexOfFirst return -1, which coerceAtLeast turns into the
            // first entry, day.
            validityType.setSelection(types.indexOfFirst { type -> type.id == it.dateType }.coerceAtLeast(0))
            promoted.isChecked = it.isPromoted == 1
        }

        save.setOnClickListener {
            // A blank or unreadable field becomes 0, which the checks below then refuse for price
            // and for validity.
            val priceValue = price.text.toString().toFloatOrNull() ?: 0f
            val discountValue = discount.text.toString().toFloatOrNull() ?: 0f
            val dateValue = validity.text.toString().toIntOrNull() ?: 0
            val dateType = (validityType.selectedItem as NameId).id
            // Only the first failing check is shown. Price 0 stops at the price message even if
            // the validity is also 0. Price 500 with discount 500 fails on the discount, which
            // must stay below the price.
            when {
                priceValue <= 0f -> showMessage(getString(R.string.please_input_correct_price))
                discountValue >= priceValue -> showMessage(getString(R.string.discount_must_less_than_original_price))
                dateValue <= 0 -> showMessage(getString(R.string.please_select_correct_date))
                // A clash is judged by PlanValidity's equals on the count and the unit.
                existing.contains(PlanValidity(dateValue, dateType)) -> showMessage(getString(R.string.plan_validity_exists))
                else -> {
                    // The final price is the price minus the discount; 500 and 100 give 400.
                    val result = MultipleValidityModel(plan?.id ?: 0, priceValue, discountValue, priceValue - discountValue,
                        dateValue, dateType, if (promoted.isChecked) 1 else 0)
                    setResult(Activity.RESULT_OK, Intent().putExtra("PARAM_IS_EDIT", isEdit).putExtra("PARAM_DATA", result))
                    finish()
                }
            }
        }
    }
}
