/*
 * Groups fixed int ids, one per named attribute, as public static final fields of an abstract
 * class, which cannot be instantiated. Java inlines these compile-time constants into every class
 * that reads them. Changing a value here therefore reaches code compiled against the old value
 * only after that code is recompiled too.
 */
package attr;

abstract public class AttrIds {

	public static final int   alpha                     = 0x7F030000;
	public static final int   font                      = 0x7F03000D;
	public static final int   fontProviderAuthority     = 0x7F03000E;
	public static final int   fontProviderCerts         = 0x7F03000F;
	public static final int   fontProviderFetchStrategy = 0x7F030010;
	public static final int   fontProviderFetchTimeout  = 0x7F030011;
	public static final int   fontProviderPackage       = 0x7F030012;
	public static final int   fontProviderQuery         = 0x7F030013;
	public static final int   fontProviderSystemFontFamily=0x7F030014;
	public static final int   fontStyle                 = 0x7F030015;
	public static final int   fontVariationSettings     = 0x7F030016;
	public static final int   fontWeight                = 0x7F030017;
	public static final int   lStar                     = 0x7F03001A;
	public static final int   nestedScrollViewStyle     = 0x7F030025;
	public static final int   queryPatterns             = 0x7F030026;
	public static final int   shortcutMatchRequired     = 0x7F030028;
	public static final int   ttcIndex                  = 0x7F030029;

}
