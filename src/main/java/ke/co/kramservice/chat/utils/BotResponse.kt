/*
 * Turns one chat message into a canned English reply about tax topics. It lowercases the message
 * and runs keyword tests in a fixed order, and the first branch whose test passes supplies the
 * reply. All tests are plain substring checks, so a keyword also matches inside a longer word, and
 * a message holding several keywords gets the earliest branch's reply. Most replies are fixed
 * text. The greeting and fallback branches pick among four lines using one random number drawn per
 * call, and the time branch formats the current clock.
 */
package ke.co.kramservice.chat.utils

import java.sql.Date
import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.Locale

object BotResponse {

    fun basicResponses(_message: String): String {

        // Drawn once per call from 0 to 3 inclusive and shared by the greeting and fallback
        // branches; a 3 lands on the else line in each of them.
        val random = (0..3).random()
        // Lowercasing makes every keyword test case-insensitive, so "PIN" and "Pin" both reach the
        // PIN branch, and the keywords below must therefore be written in lowercase.
        val message = _message.lowercase(Locale.getDefault())

        // Branch order is part of the behaviour: for "hello, what is tot?" the greeting test
        // passes first, so the user gets a greeting and never the turnover tax text.
        return when {
//open google command


            message.contains("open") && message.contains("google") -> {
                "Opening Google..."}
            // Covers every message the open-and-google test above accepts, with the same reply,
            // which is the same text as Constants.OPEN_GOOGLE.
            message.contains("google") -> {
                "Opening Google..."
            }



            // Tested before greetings and every tax topic, so any message containing "mservice"
            // gets "Searching...", the same text as Constants.OPEN_SEARCH; the fallback tells
            // users to start with this word.
            message.contains("mservice") -> {
                "Searching..."
            }


            //Hello
            message.contains("hello") || message.contains("hey")|| message.contains("morning")|| message.contains("evening")|| message.contains("afternoon")|| message.contains(Regex("\\bhi\\b"))|| message.contains("hae") -> {
                // "hi" must be a word of its own, so "which" or "this" in a tax question does not
                // turn it into a greeting.
                when (random) {
                    0 -> "Fine!"
                    1 -> "Sup!"
                    2 -> "Good!"
                    else -> "Hello"

                }}


            // Checked before the rent, turnover and filing branches, so "pin for rent" gets the
            // PIN facts; since this is a substring test, a word such as "spin" also lands here.
            message.contains("pin") -> {

                try{
                    "->  A personal identification number used to fulfil your tax obligation\n\n" +
                            "->  Any person above the age of 18 is eligible \n\n" +
                            "->  All persons with pin numbers are mandated to file a return at the end of each financial year\n\n" +
                            "->  Nil returns are to be filled for persons without  income\n\n" +
                            "->  Filing is between 1st January -31st December of the following year \n\n" +
                            "->  You can use the m- service app ot itax platforms  to file\n"
                }
                catch (e:Exception){
                    "Sorry, I can't understand this..."
                }
            }

            // Either "mri" or "rent" is enough, and the match can sit inside a longer word, as
            // "rent" does in "current".
            message.contains("mri") || message.contains("rent") -> {
                try{
                    "->  Any person receiving residential rental income  more than 24,000- per month is liable to pay the Monthly rental income.\n\n" +
                            "->  MRI threshold is between ksh 288,000 to 15 million per annum.\n\n" +
                            "->  Rate is at 10% of gross rent received.\n\n" +
                            "->  Remember it is mandatory to file a nil return in case you do not receive any rent from your tenants.\n\n" +
                            "->  Tax is payable monthly before 20th of the next month. \n\n" +
                            "->  Filing can be done through our mobile app and online via itax. \n\n\n" +
                            "NB: Taxpayers who are eligible for MRI may opt not to be under the provisions of this tax by writing to the Commissioner of Domestic Taxes. However, this is subject to approval.\n"
                }
                catch (e:Exception){
                    "Sorry, I can't understand this..."
                }
            }

            // Must stay ahead of the general turnover branch: "exempt from tot" contains "tot", so
            // with the order swapped this reply could never be returned.
            message.contains("exempt from tot")|| message.contains("exempt from turn over tax") -> {
                try{
                    "-> Persons with business income below Ksh 1,000,000 and above Ksh 50,000,000, \n\n" +
                            "->  Income from employment\n\n" +
                            "->  Rental Income\n\n" +
                            "->  Management or Professional or Training Fees\n\n" +
                            "->  Any income subject to a final withholding tax  \n\n \n" +
                            " NB: Taxpayers who are eligible for Turnover Tax may opt not to be under the provisions of this tax by writing to the Commissioner of Domestic Taxes. However, this is subject to approval.\n"
                }
                catch (e:Exception){
                    "Sorry, I can't understand this..."
                }
            }

            // Also matches "tot" inside longer words, so a message containing "total" reaches this
            // reply when no earlier branch matched.
            message.contains("tot") || message.contains("turn over tax") -> {
                try{
                    "-> Turnover Tax (TOT) is a tax charged on gross sales of a small  business. \n\n" +
                            "->  The tax is payable by resident persons whose gross turnover is more than Ksh 1,000,000 but less than Ksh 50, 000,000 in any given year.\n\n" +
                            "->  Turnover Tax is charged at the rate of 1% on gross sales.\n\n" +
                            "->  It\u2019s a final tax and no expenses are allowed.\n\n" +
                            "->  Tax are payable monthly before 20th of the next month. \n"
                }
                catch (e:Exception){
                    "Sorry, I can't understand this..."
                }
            }

            // Reached only if no earlier keyword matched, so "file return for mri" gets the rental
            // income text instead of these steps.
            message.contains("how to file return")|| message.contains("file return") -> {
                try {
                    "How to File Returns through itax\n\n" +
                            "-> Login to www.itax.kra.go.ke, \n" +
                            "-> Under the returns menu, select tax obligation ( e.g IT1, TOT,MRI)\n" +
                            "-> Select type of return\n" +
                            "-> Complete the return and submit.\n" +
                            "-> After filing the return, go to the payment menu, select \u201cpayment\u201d, select the amount payable, and generate a payment slip. \n" +
                            "-> Make the payment at a partner bank or through M-PESA\n" +
                            "NB You can also use the USSD platform dial *572# and follow instructions\n\n\n" +
                            "How To File Returns Using M- service app\n\n" +
                            "-> Log in to the app\n" +
                            "-> Click on tax returns\n" +
                            "-> Select obligation \n" +
                            "-> Select relevant return (NIL ,MRI,TOT)\n" +
                            "-> File in the necessary information as per instruction\n" +
                            "-> Submit and make payments via Mpesa\n"
                }
                catch (e:Exception){
                    "Sorry, I can't understand this..."
                }
            }

            // Any one of the three phrases selects the certificate facts; "tcc" alone is enough.
            message.contains("tax compliance certificate") || message.contains("tcc") || message.contains("tax compliance") -> {
                try {
                    "Fact on Tax Compliance Certificate\n\n" +
                            "-> Tax Compliance Certificate is a certificate issued as proof that you have fulfilled all your tax obligations through:\n" +
                            "-> Timely filing of returns\n" +
                            "-> Timely payment of all taxes that are due \n" +
                            "-> Declaring truthful tax information\n\n\n" +
                            "When Will I Need A Tax Return\n\n" +
                            "-> KRA issues the following Tax Compliance/Clearance Certificates upon application of:-\n" +
                            "-> Tax Compliance Certificates for Taxpayers seeking tenders with Government Ministries and Institutions.\n" +
                            "-> Tax Clearance Certificates to employees leaving service.\n" +
                            "-> Tax Compliance Certificates for taxpayers seeking liquor Licenses.\n" +
                            "-> Tax status certificates required by third parties.\n" +
                            "-> Tax Compliance Certificates to Clearing and Forwarding\n"
                }
                catch (e:Exception){
                    "Sorry, I can't understand this..."
                }
            }



            //What time is it?
            (message.contains("time")) && message.contains("?") -> {
                // Needs both "time" and a question mark, so "time?" gets the clock while "what
                // time is it" without "?" falls through to the fallback.
                val timestamp = Timestamp(System.currentTimeMillis())
                // The pattern gives day/month/year followed by 24-hour time, formatted in the
                // device's default time zone.
                val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm")
                // java.sql.Date is a subclass of java.util.Date, so SimpleDateFormat.format
                // accepts it; the Timestamp only carries the current milliseconds across.
                val date = Date(timestamp.time)
                sdf.format(date)
            }


            else -> {
                // Fallback for any message no branch matched: 0 and 1 give short refusals, 2 shows
                // a topic menu, and 3 tells the user to start with "mservice", which routes to the
                // search branch.
                when (random) {
                    0 -> "I don't understand..."
                    1 -> "Try asking me something different"
                    2 -> "M- service app Tax Hand Book FAQs\n\n\ncontent list?\n" +
                            "\n" +
                            "1) Facts about pin\n" +
                            "\n" +
                            "2) Fact about Monthly Rental Income (MRI)\n" +
                            "\n" +
                            "3) Facts about Turn Over Tax\n"+
                            "\n"

                    else -> "Start with \"mservice\" for more information"
                }
            }
        }
    }
}
