package net.sylerio.myonly.cloud

import java.text.Normalizer
import java.util.Locale

/**
 * Universal name transformation: for almost any name in any human
 * language could be transformed to some reduction, satisfying the
 * following conditions:
 *
 * - it is латиница
 * - it has symbols a..z 0..9 - _
 * - it is optically similar to the original name
 *
 *
 */
object UNS {

    private val reSpaceDelimiter = """\s+""".toRegex()
    /**
     * A range is written "start:end", and each side is decoded by decode. For example, "a:z"
     * covers every code from 'a' to 'z'.
     */
    private val reRange = """^(.+):(.+)$""".toRegex()
    /**
     * This zero-width lookahead matches any text not starting with "U+", so find returns non-null
     * for plain literals. That is why the range check must come first.
     */
    private val reNotUchar = """^(?!U\+)""".toRegex()

    /**
     * Throws IllegalArgumentException when any character left after xlat1 has no xlat2 entry. For
     * example, "МОХ" reduces to "m0x".
     */
    fun reduce(source: String): String {
        // Lowercases and trims before collapsing, so any run of punctuation or whitespace becomes
        // a single "_". For example, "A - B" becomes "a_b".
        val noPunctuation = rePunctuation.replace(source.lowercase(Locale.ROOT).trim(), "_")
        // NFKD runs after punctuation is collapsed, so only letters and marks reach the two
        // tables. Compatibility forms such as ligatures split here too.
        val normalized = Normalizer.normalize(noPunctuation,Normalizer.Form.NFKD)
        // apply xlat1 trying to preserve symbols part without xlat
        val name = normalized.map { xlat1[it] ?: "$it" }.joinToString("")
        // and now all the symbols MUST BE in xlat2, or it is illegal
        return name.map { xlat2[it] ?: throw IllegalArgumentException("illegal character `$it` in $name") }.joinToString("")
    }

    // should succeed or throw at load time
    val xlat1: MutableMap<Char, String> by lazy {
        // ether process and preserve non matcher, or skip them
        readXlat(DEFAULT_XLAT1, "")
    }

    private val rePunctuation = """([-_=+()*&^%#@±§~`<,>/?'";:{}\[\]]|\s)+""".toRegex()

    val xlat2: MutableMap<Char, String> by lazy {
        // ether process and preserve non matcher, or skip them
        val result = readXlat(DEFAULT_XLAT2, null)
        // and we need to apply the postprocessor:
        // this table may alter the DEFAULT_XLAT2 by mapping
        // glyphs that could be confusing, like o -> 0.
        // first get pre-trasformations map table
        val finalizer = readXlat(DEFAULT_XLAT2_FINALIZER,null)
        // Each finalizer entry redirects every xlat2 value whose first character equals its key.
        // For example, б maps to "b" and b maps to "6", so б becomes "6". The result depends on
        // the order of these HashMap entries.
        for( (finalKey,finalValue) in finalizer) {
            // we already have it in a table and we know for sure that its value is from
            // set [a-z0-9] so we can map all the other symbols to it:
            // Key              Value
            // a                z
            //               ->
            // p                a
            val affectedKeys = result.filterValues { it[0] == finalKey }.keys
            // The whole value is replaced, not just its first character, so ы ("bi") becomes "6"
            // as well.
            for(k in affectedKeys) {
                result[k] = finalValue
            }

            // we also need to replace the value
            result[finalKey] = finalValue
        }
        result
    }

    /**
     * "U+" is followed by hex digits, so "U+0363" gives 0x363. Otherwise the first character is
     * used as is.
     */
    private fun decode(characterDefinition: String): Pair<Int,Char> {
        val ch = characterDefinition.trim()
        if( ch.startsWith("U+") ) {
            val code = ch.substring(2).toInt(16)
            return code to code.toChar()
        }
        else return ch[0].code to ch[0]
    }

    private fun readXlat(xlat: String,missing: String?): MutableMap<Char, String> {
        val all = HashMap<Char,String>()
        for( rawLine in xlat.lines() ) {
            // Text after '#' is a comment, so '#' itself can never be a key.
            val line = rawLine.split('#', limit = 2)[0].trim()

            try {
                if( line.isNotBlank()) {
                    val parts = line.split(reSpaceDelimiter)
                    val left = parts[0]
                    val right = parts.getOrNull(1)
                    val rangeResult = reRange.find(left)
                    val literalsResult = reNotUchar.find(left)
                    if (rangeResult != null) {
                        val start = decode(rangeResult.groupValues[1]).first
                        val stop = decode(rangeResult.groupValues[2]).first
                        for( code in start..stop ) {
                            val ch = code.toChar()
                            // With no right side and a null missing, each character maps to
                            // itself.
                            all[ch] = right ?: missing ?: ch.toString()
                        }
                    }
                    else if( literalsResult != null ) {
                        // Every character of a literal group gets the same value. For example,
                        // "il1|!  1" maps all five characters to "1".
                        for( ch in left ) {
                            all[ch] = right ?: missing ?: "$ch"
                        }
                    }
                    else {
                        val (_,ch) = decode(left)
                        all[ch] = right ?: run {
                            check(missing == null) { "shouldn't be empty" }
                            left
                        }
                    }
                }
            }
            catch (e: Exception) {
                // Prints the offending line, then rethrows so the lazy table fails to load.
                println("error in line: $line")
                throw e
            }
        }
        return all
    }

    val DEFAULT_XLAT1 =
        """
        # Combining diacritical marks, see https://en.wikipedia.org/wiki/Combining_Diacritical_Marks
        
        U+0300:U+033C
        U+033D          x
        U+033E:U+0362
        U+0363          a
        U+0364          e
        U+0365          i
        U+0366          o
        U+0367          u
        U+0368          c
        U+0369          d
        U+036A          h
        U+036B          m
        U+036C          r
        U+036D          t
        U+036E          v
        U+036F          x
        
        #
        # replacing ligatures ------------------------
        #
        
        ꜳ            aa
        æ            ae
        ꜵ           ao
        ꜷ           au
        ꜹ           av
        ꜻ           av
        ꜽ           ay
        U+1F670     et
        ﬀ           ff
        ﬃ          ffi
        ﬄ          ffl
        ﬁ           phi
        ﬂ           fl
        œ           oe
        ꝏ          oo
        ß           ss
        ﬆ           st
        ﬅ           st
        ꜩ           tz
        ᵫ           ue
        ꝡ           vy
        
        """.trimIndent()

    val DEFAULT_XLAT2 =
        """
        #
        # Glyph archetypes
        #
        
        # Cyrillic letters
        
        а a
        б b
        
        в b  # May be similar in uppercase
        
        г 2  # In some fonts. RFC!
        д d
        е e
        ж x
        з 3
        и u
        к k
        л n
        м m
        н h
        о o
        п n
        р p
        с c
        т t
        у y
        ф f
        х x
        ц u
        ч 4
        шщ w
        ьъ b
        ы bi
        э 3
        ю io
        я 9
        
        # Other national languages for characters that will not be
        # normalized with NFKD to latin set. Do not put here any
        # characters with diacritic modifications removed by NFKD normalization.
        """.trimIndent()

    val DEFAULT_XLAT2_FINALIZER =
        """
        #
        # Final similarity corrections table
        #
        # English correcting similar-looking glyphs. This section MUST be the last
        # AND should altrer XLAT 2 table the following way:
        #
        # foreach ch in final
        # - if xlat2[*] = 
        
        # first init all with self, for simplicity:
        a:z
        0:9

        # Now replace similar glyphs to archetypes:
        
        il1|!  1
        o0øº   0
        u      v
        w      vv
        ${'$'}s             5
        b      6
        
        # Punctuation placeholder:
        _

        # Cluster delimiter
        .
        
        """.trimIndent()

    /**
     * List of file names which should NOT appear in reduced name, using xlat. Those that reduce to
     * the same normalized name so one of them should be excluded.
     */
    val excludedNames: List<String> by lazy { buildExcludedNames() }

    /**
     * Names of reduced excluded names, corresponding to [excludedNames]
     */
    val excludedReducedNames: Set<String> by lazy { buildExcludedReducedNames() }


}
