/*
 * Holds seven nullable text fields, all null until assigned, that CompanyListAdapter copies into a
 * card.
 */
package ke.co.kramservice.iTreturnFiling.model

class values {
    var EmployerName: String? = null
    var EmployerPin: String? = null
    var GrossPay: String? = null
    var PAYEDeducted: String? = null
    var Pension: String? = null
    var TaxOnTaxablePay: String? = null
    var TaxablePay: String? = null
}
