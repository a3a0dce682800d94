/*
 * Turns one chat message into a canned Swahili reply about tax topics. It lowercases the message
 * and runs keyword tests in a fixed order, and the first passing branch supplies the reply. Tests
 * are substring checks that accept Swahili phrases plus some English keywords such as "mri",
 * "rent", "tot" and "tcc", so both languages reach the same topic texts. The Google, search and
 * time replies match the English responder word for word, while greetings and the fallback pick
 * among four lines with one random number drawn per call.
 */
package ke.co.kramservice.chat.utils

import java.sql.Date
import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.Locale

object BotResponseSw {

    fun basicResponses(_message: String): String {

        // Drawn once per call from 0 to 3 inclusive and shared by the greeting and fallback
        // branches, where 3 falls to the else line in each.
        val random = (0..3).random()
        // Makes the tests case-insensitive, which the fallback menu relies on: its lines "Maelezo
        // kuhusu PIN" and "Msamaha Wa Ushuru Wa Mapato", typed back, lowercase to text that
        // contains "pin" and "msamaha wa ushuru wa mapato".
        val message = _message.lowercase(Locale.getDefault())

        // Order decides overlaps: the rent, exemption and turnover branches share words such as
        // "ushuru ya mapato", so the longer or more specific phrases are tested first.
        return when {
//open google command


            message.contains("open") && message.contains("google") -> {
                "Opening Google..."}
            // Includes every message the open-and-google test accepts, with the same reply, which
            // is the same text as Constants.OPEN_GOOGLE.
            message.contains("google") -> {
                "Opening Google..."
            }



            // Tested before all topics, so a message with "mservice" always gets "Searching...";
            // this is the word the fallback's last line steers users toward.
            message.contains("mservice") -> {
                "Searching..."
            }


            //Hello
            message.contains("sasa") || message.contains("jambo")|| message.contains("vipi")|| message.contains("niaje")|| message.contains("hujambo")|| message.contains("habari")|| message.contains("shikamoo")|| message.contains("habari za asubuhi")|| message.contains("habari za mchana")|| message.contains("habari za jioni")|| message.contains("habari za kutwa") -> {
                // Any one listed Swahili greeting triggers this branch; English greetings such as
                // "hello" are not listed and fall through to the fallback.
                when (random) {
                    0 -> "Poa!"
                    1 -> "Salama!"
                    2 -> "Mzuri!"
                    else -> "Fiti"

                }}


            // Checked before rent and turnover, so a message mentioning both "pin" and "nyumba"
            // gets the PIN facts; menu item "Maelezo kuhusu PIN" arrives here once lowercased.
            message.contains("pin") -> {

                try{
                    "-> PIN ni nambari ya kibinafsi inayotumika kutekeleza wajibu wa ushuru\n\n" +
                            "-> Mtu yeyote mwenye umri wa miaka 18 au Zaidi anaweza kujisajili\n\n" +
                            "-> Ni wajibu wa kila mtu aliyejisajili na PIN kujaza fomu ya ushuru kila  mwaka\n\n" +
                            "-> Kila mtu asiye kuwa na mapato yoyote kwa mwaka anaamuriwa  kujaza fomu bila\n\n" +
                            "-> Muda wa kujaza /kurudisha   fomu  ni Januari 1 \u2013 Desemba 31 ya mwaka ulio  fwata \n\n" +
                            "-> Unaweza kujaza fomu kupitia mtandao wa itax ama simu ya rununu\n"
                }
                catch (e:Exception){
                    "Samahani, siwezi kuelewa hii..."
                }
            }

            // Must stay ahead of the turnover branch: "ushuru ya mapato kutokana na ukodeshaji
            // nyumba" also contains "ushuru ya mapato", and tested later it would get the turnover
            // reply. Menu item 2, typed back with its double space, misses the full phrase but
            // still matches through "nyumba".
            message.contains("ushuru ya mapato kutokana na ukodeshaji nyumba")|| message.contains("nyumba") || message.contains("mri") || message.contains("rent") -> {
                try{
                    "-> Kila mtu mwenye mapato kutokana na ukodeshaji nyumba za kuishi  zaidi ya elfu ishirini na nne (24k) kila mwezi  anajukumu la kulipa kodi hii\n\n" +
                            "->  Kibano cha kodi ni laki mbili,themanini na nane elfu (288k)  hadi millioni kumi na tano(15M)\n\n" +
                            "->  Kiwango cha ushuru  ni asilimia kumi 10% ya kodi uliopata kila mwezi\n\n" +
                            "->  Kumbuka nilazima ujaze fomu ya ushuru  ya mapato bila ikiwa hautapata kodi yoyote kwa wapangaji \n\n" +
                            "->  Ushuru wa kila mwezi unastahili kulipwa kabla  ama tarehe 20th ya mwezi  unaofwata\n\n" +
                            "->  Ujazaji na ulipaji wa ushuru waweza kufanywa kupitia simu ya rununu au mtandao\n\n\n" +
                            "NB: Imekubalika kisheria kutojisajili kwa ushuru wa mapato ya ukodishaji nyumba kupitia ombi na kukubaliwa na kamishna wa ushuru wa ndani"
                }
                catch (e:Exception){
                    "Samahani, siwezi kuelewa hii..."
                }
            }

            // Also sits ahead of the turnover branch, because "msamaha wa ushuru wa mapato"
            // contains "ushuru wa mapato"; menu item 4 lowercases to exactly this phrase.
            message.contains("msamaha wa ushuru ya mapato")|| message.contains("msamaha wa ushuru wa mapato")|| message.contains("msamaha wa tot") || message.contains("msamaha wa turn over tax") -> {
                try{
                    "-> UWanabiashara wa mapato chini ya milioni moja(1M) na Zaidi ya milioni hamsini(50M)\n" +
                            "->  Mapato ya ajira\n\n" +
                            "->  Mapato kutokana na ukodishaji nyuma\n\n" +
                            "->  Ada za usimamizi na mafunzo ya kitaalam\n\n\n" +
                            "Imekubalika kisheria kutojisajili kwa ushuru wa mapato kupitia ombi na kukubaliwa na kamishna wa ushuru wa ndani\n"
                }
                catch (e:Exception){
                    "Samahani, siwezi kuelewa hii..."
                }
            }

            // Catches menu item 3, "Maelezo kuhusu Ushuru wa mapato", after lowercasing. It also
            // catches English "tot", even inside longer words such as "total".
            message.contains("ushuru ya mapato")|| message.contains("ushuru wa mapato")|| message.contains("tot") || message.contains("turn over tax") -> {
                try{
                    "-> Ushuru  unalipwa kwa mapato ya jumla ya biashara vidogo vidogo\n\n" +
                            "->  Mabano ya ushuru wa mauzo ni kati ya milioni moja(1m) na milioni hamsini(50M)\n\n" +
                            "->  Kiwango cha ushuru  ni asilimia moja 1% ya mapato uliopata kila mwezi\n\n" +
                            "->  Ni ushuru kamilisho usio kubaliwa kuondoa gharama ya biashara\n\n" +
                            "->  Ushuru wa kila mwezi unastahili kulipwa kabla ya ama tarehe 20th ya mwezi  unaofuata\n"
                }
                catch (e:Exception){
                    "Samahani, siwezi kuelewa hii..."
                }
            }

            // The bare "file" keyword lets an English question such as "how to file return" reach
            // these filing steps, as long as no earlier branch matched first.
            message.contains("jinsi ya kujaza ritani")|| message.contains("kujaza ritani") || message.contains("file") -> {
                try {
                    "Jinsi Ya kujaza Ritani\n\n" +
                            "->  Ingia kwenye  tovuti ya www.itax.kra.go.ke \n" +
                            "->  Chagua fomu ya wajibu unayotaka kujaza\n" +
                            "->  Jaza na uwasilishe taarifa ya mapato \n" +
                            "->  Baada ya kukamilisha mjazo wa fomu chagua malipo (payment) ikifuatwa na kiwango cha kulipwa (amount payable) kisha toa risiti ya malipo (payment slip)\n" +
                            "->  Lipa kwenye benki au kupitia mpesa\n" +
                            "->  Pia unaweza tumia njia ya mkato kwa kubonyeza *572# na ufuate maagizo\n\n\n" +
                            "Jinsi Ya kujaza Ritani kupitia fomu ya rununu\n\n" +
                            "->  Ingia kwenye programu ya simu\n" +
                            "->  Changua fomu za ushuru\n" +
                            "->  Changua wajibu wa ushuru\n" +
                            "->  Changua fomu  unayotaka kujaza (NIL ,MRI,TOT)\n" +
                            "->  Jaza maelzo kulingana na maagizo uliopewa\n" +
                            "->  Wasilisha na ufanye malipo kupitia Mpesa\n"
                }
                catch (e:Exception){
                    "Samahani, siwezi kuelewa hii..."
                }
            }



            // Accepts the Swahili certificate phrases and the English "tcc" and "tax compliance"
            // keywords, answering either with the same Swahili text.
            message.contains("maelezo kuhusu cheti cha wajibu wa ushuru")|| message.contains("cheti cha wajibu wa ushuru") || message.contains("tax compliance certificate") || message.contains("tcc") || message.contains("tax compliance") -> {
                try {
                    "Maelezo Kuhusu Cheti Cha wajibu wa ushuru ( TCC)\n\n" +
                            "->  Cheti cha kufwata wajibu wa ushuru hupeanwa  mlipa kodi \n" +
                            "->  Jaza ritani kwa muda uliofaa\n" +
                            "->  Kulipa kodi sahihi kwa muda unao faa\n" +
                            "->  Kupeana taarifa ya ukweli ya ushuru wa mapato \n\n\n" +
                            "Je Kwa nini nahitaji Cheti cha kufwata kodi (TCC) \n\n" +
                            "->  KRA hupeana Cheti cha kufwata kodi (TCC) \n" +
                            "->  Cheti hupeana kwa wafanyi biashara wanaotafuta zabuni/tender za serekali katika wizara\n" +
                            "->  Hati ya kibali cha kodi kwa wafanyikazi wanao staafu ama wanao wacha ajira\n" +
                            "->  Wafanyi biashara wanatatufa leseni ya  kuuza pombe.\n" +
                            "->  Kudhibitisha hali ya kufwata wajibu wa ushuru kwa mhusika wa tatu.\n" +
                            "->  Kudhibitisha hali ya kufwata wajibu wa ushuru kwa wakalawa kusafisha\n"
                }
                catch (e:Exception){
                    "Samahani, siwezi kuelewa hii..."
                }
            }




            //What time is it?
            (message.contains("time")) && message.contains("?") -> {
                // Same test as the English responder: both "time" and "?" must appear, and the
                // reply is day/month/year with 24-hour time in the device's default time zone.
                val timestamp = Timestamp(System.currentTimeMillis())
                val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm")
                val date = Date(timestamp.time)
                sdf.format(date)
            }


            else -> {
                // Fallback when nothing matched: 0 and 1 give short refusals, 2 lists a four-item
                // menu whose lines, sent back, match the branches above, and 3 points the user to
                // "mservice".
                when (random) {

                    0 -> "Sielewi ..."
                    1 -> "Jaribu kuniuliza kitu tofauti"
                    2 -> "Sielewi! ...\n\n" +
                            "orodha ya yaliyomo?\n" +
                            "\n" +
                            "1) Maelezo kuhusu PIN\n" +
                            "\n" +
                            "2) Maelezo kuhusu ushuru ya mapato kutokana na ukodeshaji  nyumba\n" +
                            "\n" +"3) Maelezo kuhusu Ushuru wa mapato\n" +
                            "\n" +
                            "4) Msamaha Wa Ushuru Wa Mapato\n"

                    else -> "Anza na \"mservice\" kwa habari zaidi"
                }
            }
        }
    }
}
