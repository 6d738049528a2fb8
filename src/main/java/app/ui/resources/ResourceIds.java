/*
 * Holds two kinds of fixed integer tables: the int arrays attrSet1 to attrSet143, each a list of
 * attribute identifiers, and int constants named attrSet<M>Index<N> that each give a position
 * inside array attrSet<M>. A caller reads an array and uses the matching index constant to pick
 * one slot, so attrSet30[attrSet30Index41] reads the last of attrSet30's 42 entries. All fields
 * are static and are set once, in the static initializer that runs when the class is first used.
 * The private constructor leaves the static members as the only way to use the class.
 */
package app.ui.resources;

// Styleable attribute arrays, each followed by the indices of its entries.
public final class ResourceIds {
  /**
   * Each index constant is a blank final that gets its value only in the static block, so it is
   * not a compile-time constant. Java will not accept it as a switch case label, and other classes
   * read the field at run time instead of copying the number into their own code. This one holds
   * 16, which is a position in attrSet30; tracing the array, slot 16 holds 2130903260.
   */
  public static final int attrSet30Index16;

  /**
   * attrSet89 has five entries, and constants exist for all five positions, 0 through 4. For
   * example, attrSet89[attrSet89Index4] reads 2130904164, the last value in the array.
   */
  public static final int attrSet89Index0;

  /**
   * attrSet113 has exactly one entry, so 0 is its only valid position;
   * attrSet113[attrSet113Index0] yields 2130903186.
   */
  public static final int attrSet113Index0;

  /**
   * attrSet121 has ten entries, and constants cover every position from 0 to 9. Position 3 holds
   * 2130903153: slot 0 is 16843039, slot 1 is 2130903074, slot 2 is 2130903093, then slot 3.
   */
  public static final int attrSet121Index3;

  /**
   * attrSet131 has 16 entries, but named constants exist only for positions 0 to 10, 12 and 14.
   * This one picks slot 5, which holds 16842907.
   */
  public static final int attrSet131Index5;

  /**
   * attrSet133 is the longest indexed array here, with 74 entries. Constants exist for positions 0
   * to 61 and 64 to 73. Slot 41 holds 2130903495.
   */
  public static final int attrSet133Index41;

  /**
   * attrSet23 has five entries, but constants cover only positions 0, 1 and 2. Slot 0 holds
   * 16843072.
   */
  public static final int attrSet23Index0;

  /**
   * The declarations are interleaved across arrays rather than grouped by array. To find every
   * constant that belongs to one array, such as attrSet30, search for its name prefix,
   * attrSet30Index, instead of reading one contiguous block.
   */
  public static final int attrSet30Index17;

  /**
   * attrSet78 has ten entries, and constants cover all ten positions, 0 through 9.
   * attrSet78[attrSet78Index9] reads 2130903658.
   */
  public static final int attrSet78Index0;

  public static final int attrSet89Index1;

  public static final int attrSet121Index4;

  public static final int attrSet131Index6;

  public static final int attrSet133Index42;

  public static final int attrSet23Index1;

  public static final int attrSet30Index18;

  public static final int attrSet78Index1;

  public static final int attrSet89Index2;

  public static final int attrSet114Index0;

  public static final int attrSet121Index5;

  public static final int attrSet131Index7;

  public static final int attrSet133Index43;

  public static final int attrSet23Index2;

  public static final int attrSet30Index19;

  /**
   * attrSet48 has seven entries, and constants exist for positions 0 and 2 through 6. Slot 0 holds
   * 2130903292. Slot 1 holds 2130903469, and that same value appears at other positions in other
   * arrays.
   */
  public static final int attrSet48Index0;

  public static final int attrSet78Index2;

  public static final int attrSet89Index3;

  public static final int attrSet114Index1;

  public static final int attrSet121Index6;

  public static final int attrSet131Index8;

  public static final int attrSet133Index44;

  public static final int attrSet30Index20;

  public static final int attrSet48Index2;

  public static final int attrSet78Index3;

  public static final int attrSet89Index4;

  public static final int attrSet114Index2;

  public static final int attrSet121Index7;

  public static final int attrSet131Index9;

  public static final int attrSet133Index45;

  /**
   * attrSet24 has 24 entries. Constants cover positions 0 to 21 and 23;
   * attrSet24[attrSet24Index23] reads 2130903981, the last value.
   */
  public static final int attrSet24Index0;

  public static final int attrSet30Index21;

  public static final int attrSet48Index3;

  public static final int attrSet78Index4;

  public static final int attrSet114Index3;

  public static final int attrSet121Index8;

  public static final int attrSet131Index10;

  public static final int attrSet133Index46;

  /**
   * attrSet20 has 27 entries, and constants cover every position from 0 to 26.
   * attrSet20[attrSet20Index26] reads 2130904217.
   */
  public static final int attrSet20Index0;

  public static final int attrSet24Index1;

  public static final int attrSet30Index22;

  public static final int attrSet48Index4;

  public static final int attrSet78Index5;

  public static final int attrSet114Index4;

  public static final int attrSet121Index9;

  public static final int attrSet131Index12;

  public static final int attrSet133Index47;

  public static final int attrSet20Index1;

  public static final int attrSet24Index2;

  public static final int attrSet30Index23;

  public static final int attrSet48Index5;

  public static final int attrSet78Index6;

  public static final int attrSet114Index5;

  public static final int attrSet131Index14;

  public static final int attrSet133Index48;

  public static final int attrSet20Index2;

  public static final int attrSet24Index3;

  public static final int attrSet30Index24;

  public static final int attrSet48Index6;

  public static final int attrSet78Index7;

  public static final int attrSet114Index6;

  public static final int attrSet133Index49;

  public static final int attrSet20Index3;

  public static final int attrSet24Index4;

  public static final int attrSet30Index25;

  /**
   * attrSet74 has seven entries, and constants cover positions 0 to 6. Slot 0 holds 16843296.
   */
  public static final int attrSet74Index0;

  public static final int attrSet78Index8;

  public static final int attrSet114Index7;

  public static final int attrSet132Index0;

  public static final int attrSet133Index50;

  public static final int attrSet20Index4;

  public static final int attrSet24Index5;

  public static final int attrSet30Index26;

  /**
   * attrSet49 holds two values, and attrSet51 holds one. The single value in attrSet51 is
   * 2130903179, which is also attrSet49[0], so attrSet49Index0 and attrSet51Index0 both equal 0
   * and both reach the same number.
   */
  public static final int attrSet49Index0;

  public static final int attrSet74Index1;

  public static final int attrSet78Index9;

  public static final int attrSet114Index8;

  public static final int attrSet133Index51;

  public static final int attrSet20Index5;

  public static final int attrSet24Index6;

  public static final int attrSet30Index27;

  public static final int attrSet49Index1;

  public static final int attrSet74Index2;

  public static final int attrSet114Index9;

  /**
   * Tracing attrSet133 from the start: slot 0 holds 16842766, and slot 7 is the first value above
   * 2130903000.
   */
  public static final int attrSet133Index0;

  public static final int attrSet133Index52;

  public static final int attrSet20Index6;

  public static final int attrSet24Index7;

  public static final int attrSet30Index28;

  public static final int attrSet74Index3;

  /**
   * attrSet79 has 13 entries, and constants exist for positions 0 to 7, 11 and 12. Tracing from
   * slot 8, the values are 2130903969, 2130903977, 2130904023, 2130904032 and 2130904033, so
   * attrSet79Index12 reads the last of these.
   */
  public static final int attrSet79Index0;

  public static final int attrSet114Index10;

  public static final int attrSet133Index1;

  public static final int attrSet133Index53;

  public static final int attrSet20Index7;

  public static final int attrSet24Index8;

  public static final int attrSet30Index29;

  /**
   * attrSet50 has 17 entries, and constants cover positions 0 to 12, 15 and 16.
   * attrSet50[attrSet50Index16] reads 2130904212.
   */
  public static final int attrSet50Index0;

  public static final int attrSet74Index4;

  public static final int attrSet79Index1;

  public static final int attrSet114Index11;

  public static final int attrSet133Index2;

  public static final int attrSet133Index54;

  public static final int attrSet20Index8;

  public static final int attrSet24Index9;

  public static final int attrSet30Index30;

  public static final int attrSet50Index1;

  public static final int attrSet74Index5;

  public static final int attrSet79Index2;

  public static final int attrSet114Index12;

  public static final int attrSet133Index3;

  public static final int attrSet133Index55;

  public static final int attrSet20Index9;

  public static final int attrSet24Index10;

  public static final int attrSet30Index31;

  public static final int attrSet50Index2;

  public static final int attrSet74Index6;

  public static final int attrSet79Index3;

  /**
   * attrSet99 has five entries, and constants cover all five positions, 0 to 4. Slot 0 holds
   * 16843093.
   */
  public static final int attrSet99Index0;

  /**
   * attrSet129 has three entries, and constants cover positions 0 to 2.
   */
  public static final int attrSet129Index0;

  public static final int attrSet133Index4;

  public static final int attrSet133Index56;

  public static final int attrSet20Index10;

  public static final int attrSet24Index11;

  public static final int attrSet30Index32;

  public static final int attrSet50Index3;

  public static final int attrSet79Index4;

  public static final int attrSet99Index1;

  /**
   * attrSet115 has 29 entries, but only twelve positions are named: 0, 3, 4, 7 to 11, 16, 17, 24
   * and 27. Counting rows of nine, then eight, then eight, slot 25 is 2130904039, so
   * attrSet115Index27 reads 2130904213.
   */
  public static final int attrSet115Index0;

  public static final int attrSet129Index1;

  public static final int attrSet133Index5;

  public static final int attrSet133Index57;

  public static final int attrSet20Index11;

  public static final int attrSet24Index12;

  public static final int attrSet30Index33;

  public static final int attrSet50Index4;

  /**
   * attrSet75 has 22 entries, and constants cover positions 0 to 16 and 19 to 21. The array ends
   * 2130904032, 2130904033, 2130904178, so attrSet75Index21 reads 2130904178.
   */
  public static final int attrSet75Index0;

  public static final int attrSet79Index5;

  public static final int attrSet99Index2;

  public static final int attrSet115Index3;

  public static final int attrSet129Index2;

  public static final int attrSet133Index6;

  public static final int attrSet133Index58;

  public static final int attrSet20Index12;

  public static final int attrSet24Index13;

  public static final int attrSet30Index34;

  public static final int attrSet50Index5;

  public static final int attrSet75Index1;

  public static final int attrSet79Index6;

  public static final int attrSet99Index3;

  public static final int attrSet115Index4;

  public static final int attrSet133Index7;

  public static final int attrSet133Index59;

  public static final int attrSet20Index13;

  public static final int attrSet24Index14;

  public static final int attrSet30Index35;

  public static final int attrSet50Index6;

  public static final int attrSet75Index2;

  public static final int attrSet79Index7;

  public static final int attrSet99Index4;

  public static final int attrSet115Index7;

  /**
   * attrSet130 has 27 entries, and constants cover every position from 0 to 26.
   * attrSet130[attrSet130Index26] reads 2130904081.
   */
  public static final int attrSet130Index0;

  public static final int attrSet133Index8;

  public static final int attrSet133Index60;

  public static final int attrSet20Index14;

  public static final int attrSet24Index15;

  public static final int attrSet30Index36;

  public static final int attrSet50Index7;

  public static final int attrSet75Index3;

  public static final int attrSet79Index11;

  public static final int attrSet115Index8;

  public static final int attrSet130Index1;

  public static final int attrSet133Index9;

  public static final int attrSet133Index61;

  public static final int attrSet20Index15;

  public static final int attrSet24Index16;

  public static final int attrSet30Index37;

  public static final int attrSet50Index8;

  public static final int attrSet75Index4;

  public static final int attrSet79Index12;

  /**
   * attrSet100 has 16 entries, and constants cover all of them, 0 to 15. Slot 0 holds 2130903076.
   */
  public static final int attrSet100Index0;

  public static final int attrSet115Index9;

  public static final int attrSet130Index2;

  public static final int attrSet133Index10;

  public static final int attrSet133Index64;

  public static final int attrSet20Index16;

  public static final int attrSet24Index17;

  public static final int attrSet30Index39;

  public static final int attrSet50Index9;

  public static final int attrSet75Index5;

  public static final int attrSet100Index1;

  public static final int attrSet115Index10;

  public static final int attrSet130Index3;

  public static final int attrSet133Index11;

  public static final int attrSet133Index65;

  public static final int attrSet20Index17;

  public static final int attrSet24Index18;

  public static final int attrSet30Index40;

  public static final int attrSet50Index10;

  public static final int attrSet75Index6;

  /**
   * attrSet80 has eleven entries, and constants cover positions 0 to 4 and 6 to 10. Slot 10 holds
   * 2130904214.
   */
  public static final int attrSet80Index0;

  public static final int attrSet100Index2;

  public static final int attrSet115Index11;

  public static final int attrSet130Index4;

  public static final int attrSet133Index12;

  public static final int attrSet133Index66;

  public static final int attrSet20Index18;

  public static final int attrSet24Index19;

  public static final int attrSet30Index41;

  public static final int attrSet50Index11;

  public static final int attrSet75Index7;

  public static final int attrSet80Index1;

  public static final int attrSet100Index3;

  public static final int attrSet115Index16;

  public static final int attrSet130Index5;

  public static final int attrSet133Index13;

  public static final int attrSet133Index67;

  public static final int attrSet20Index19;

  public static final int attrSet24Index20;

  public static final int attrSet50Index12;

  public static final int attrSet75Index8;

  public static final int attrSet80Index2;

  public static final int attrSet100Index4;

  public static final int attrSet115Index17;

  public static final int attrSet130Index6;

  public static final int attrSet133Index14;

  public static final int attrSet133Index68;

  public static final int attrSet20Index20;

  public static final int attrSet24Index21;

  /**
   * attrSet31 has seven entries, and constants cover all seven positions, 0 to 6.
   */
  public static final int attrSet31Index0;

  public static final int attrSet50Index15;

  public static final int attrSet75Index9;

  public static final int attrSet80Index3;

  public static final int attrSet100Index5;

  public static final int attrSet115Index24;

  public static final int attrSet130Index7;

  public static final int attrSet133Index15;

  public static final int attrSet133Index69;

  public static final int attrSet20Index21;

  public static final int attrSet24Index23;

  public static final int attrSet31Index1;

  public static final int attrSet50Index16;

  public static final int attrSet75Index10;

  public static final int attrSet80Index4;

  public static final int attrSet100Index6;

  public static final int attrSet115Index27;

  public static final int attrSet130Index8;

  public static final int attrSet133Index16;

  public static final int attrSet133Index70;

  public static final int attrSet20Index22;

  public static final int attrSet31Index2;

  public static final int attrSet75Index11;

  public static final int attrSet80Index6;

  public static final int attrSet100Index7;

  public static final int attrSet130Index9;

  public static final int attrSet133Index17;

  public static final int attrSet133Index71;

  public static final int attrSet20Index23;

  public static final int attrSet31Index3;

  public static final int attrSet51Index0;

  public static final int attrSet75Index12;

  public static final int attrSet80Index7;

  public static final int attrSet100Index8;

  /**
   * attrSet116 has ten entries, and constants cover positions 0 to 9.
   */
  public static final int attrSet116Index0;

  public static final int attrSet130Index10;

  public static final int attrSet133Index18;

  public static final int attrSet133Index72;

  public static final int attrSet20Index24;

  public static final int attrSet31Index4;

  public static final int attrSet75Index13;

  public static final int attrSet80Index8;

  public static final int attrSet100Index9;

  public static final int attrSet116Index1;

  public static final int attrSet130Index11;

  public static final int attrSet133Index19;

  public static final int attrSet133Index73;

  public static final int attrSet20Index25;

  /**
   * attrSet27 has 13 entries, but this is the only constant that names a position in it. Slot 3
   * holds 2130903229.
   */
  public static final int attrSet27Index3;

  public static final int attrSet31Index5;

  /**
   * attrSet52 has two entries, and both positions, 0 and 1, are named.
   */
  public static final int attrSet52Index0;

  public static final int attrSet75Index14;

  public static final int attrSet80Index9;

  public static final int attrSet100Index10;

  public static final int attrSet116Index2;

  public static final int attrSet130Index12;

  public static final int attrSet133Index20;

  public static final int attrSet20Index26;

  public static final int attrSet31Index6;

  public static final int attrSet52Index1;

  public static final int attrSet75Index15;

  public static final int attrSet80Index10;

  public static final int attrSet100Index11;

  public static final int attrSet116Index3;

  public static final int attrSet130Index13;

  public static final int attrSet133Index21;

  /**
   * attrSet134 has three entries, and constants cover positions 0 to 2.
   */
  public static final int attrSet134Index0;

  /**
   * attrSet28 has one entry, so position 0 is the only valid index.
   */
  public static final int attrSet28Index0;

  public static final int attrSet75Index16;

  public static final int attrSet100Index12;

  public static final int attrSet116Index4;

  public static final int attrSet130Index14;

  public static final int attrSet133Index22;

  public static final int attrSet134Index1;

  public static final int attrSet75Index19;

  public static final int attrSet100Index13;

  public static final int attrSet116Index5;

  public static final int attrSet130Index15;

  public static final int attrSet133Index23;

  public static final int attrSet134Index2;

  /**
   * attrSet22 has 17 entries, and constants cover all of them, 0 to 16. attrSet22[attrSet22Index2]
   * reads 2130903469.
   */
  public static final int attrSet22Index0;

  public static final int attrSet33Index0;

  public static final int attrSet75Index20;

  public static final int attrSet100Index14;

  public static final int attrSet116Index6;

  public static final int attrSet130Index16;

  public static final int attrSet133Index24;

  public static final int attrSet22Index1;

  public static final int attrSet30Index0;

  public static final int attrSet33Index1;

  public static final int attrSet55Index0;

  public static final int attrSet75Index21;

  /**
   * attrSet83 holds 2130903226 and 2130904214. The same two values sit at positions 5 and 10 of
   * attrSet80, so an index constant belongs only to the array named in it and cannot be reused on
   * another array.
   */
  public static final int attrSet83Index0;

  public static final int attrSet100Index15;

  public static final int attrSet116Index7;

  public static final int attrSet130Index17;

  public static final int attrSet133Index25;

  /**
   * attrSet11 has nine entries, and constants cover positions 0 to 8. Slot 3 holds 2130903469, the
   * value found at slot 2 of attrSet22.
   */
  public static final int attrSet11Index0;

  public static final int attrSet22Index2;

  public static final int attrSet30Index1;

  public static final int attrSet55Index1;

  public static final int attrSet83Index1;

  public static final int attrSet116Index8;

  public static final int attrSet130Index18;

  public static final int attrSet133Index26;

  public static final int attrSet11Index1;

  public static final int attrSet22Index3;

  public static final int attrSet30Index2;

  public static final int attrSet34Index0;

  public static final int attrSet55Index2;

  public static final int attrSet76Index0;

  public static final int attrSet116Index9;

  public static final int attrSet130Index19;

  public static final int attrSet133Index27;

  public static final int attrSet11Index2;

  public static final int attrSet22Index4;

  public static final int attrSet30Index3;

  public static final int attrSet34Index1;

  public static final int attrSet76Index1;

  public static final int attrSet84Index0;

  public static final int attrSet130Index20;

  public static final int attrSet133Index28;

  public static final int attrSet11Index3;

  public static final int attrSet22Index5;

  public static final int attrSet30Index4;

  public static final int attrSet34Index2;

  public static final int attrSet76Index2;

  public static final int attrSet84Index1;

  public static final int attrSet130Index21;

  public static final int attrSet133Index29;

  public static final int attrSet11Index4;

  public static final int attrSet22Index6;

  public static final int attrSet30Index5;

  public static final int attrSet76Index3;

  /**
   * attrSet118 has eight entries, and constants exist only for positions 2 to 6.
   */
  public static final int attrSet118Index2;

  public static final int attrSet130Index22;

  public static final int attrSet133Index30;

  public static final int attrSet11Index5;

  public static final int attrSet22Index7;

  public static final int attrSet30Index6;

  public static final int attrSet118Index3;

  public static final int attrSet130Index23;

  public static final int attrSet133Index31;

  public static final int attrSet11Index6;

  public static final int attrSet22Index8;

  public static final int attrSet30Index7;

  /**
   * attrSet77 has eleven entries, and constants cover positions 1 to 5 and 7 to 10.
   */
  public static final int attrSet77Index1;

  /**
   * attrSet86 and attrSet87 each have three entries. They differ only at slot 0, and they share
   * the values at slots 1 and 2.
   */
  public static final int attrSet86Index0;

  public static final int attrSet118Index4;

  public static final int attrSet130Index24;

  public static final int attrSet133Index32;

  public static final int attrSet11Index7;

  public static final int attrSet22Index9;

  public static final int attrSet30Index8;

  public static final int attrSet77Index2;

  public static final int attrSet86Index1;

  public static final int attrSet118Index5;

  public static final int attrSet130Index25;

  public static final int attrSet133Index33;

  public static final int attrSet11Index8;

  public static final int attrSet22Index10;

  public static final int attrSet30Index9;

  /**
   * attrSet61 has eight entries, and constants exist only for positions 3, 4 and 5.
   */
  public static final int attrSet61Index3;

  public static final int attrSet77Index3;

  public static final int attrSet86Index2;

  public static final int attrSet108Index0;

  public static final int attrSet118Index6;

  public static final int attrSet130Index26;

  public static final int attrSet133Index34;

  public static final int attrSet22Index11;

  public static final int attrSet30Index10;

  public static final int attrSet61Index4;

  public static final int attrSet77Index4;

  public static final int attrSet133Index35;

  public static final int attrSet22Index12;

  public static final int attrSet30Index11;

  public static final int attrSet61Index5;

  public static final int attrSet77Index5;

  public static final int attrSet87Index0;

  public static final int attrSet131Index0;

  public static final int attrSet133Index36;

  public static final int attrSet13Index0;

  public static final int attrSet22Index13;

  public static final int attrSet30Index12;

  public static final int attrSet77Index7;

  public static final int attrSet87Index1;

  public static final int attrSet131Index1;

  public static final int attrSet133Index37;

  public static final int attrSet13Index1;

  public static final int attrSet22Index14;

  public static final int attrSet30Index13;

  public static final int attrSet77Index8;

  public static final int attrSet87Index2;

  /**
   * attrSet111 has twelve entries, and only position 0 is named. It holds 16842948.
   */
  public static final int attrSet111Index0;

  public static final int attrSet121Index0;

  public static final int attrSet131Index2;

  public static final int attrSet133Index38;

  public static final int attrSet13Index2;

  public static final int attrSet22Index15;

  public static final int attrSet30Index14;

  public static final int attrSet77Index9;

  public static final int attrSet121Index1;

  public static final int attrSet131Index3;

  public static final int attrSet133Index39;

  public static final int attrSet22Index16;

  public static final int attrSet30Index15;

  public static final int attrSet77Index10;

  public static final int attrSet121Index2;

  public static final int attrSet131Index4;

  /**
   * This is the last index constant. Below it, each field is a reference to a whole array rather
   * than a position.
   */
  public static final int attrSet133Index40;

  /**
   * Each array field is final, so the reference cannot be reassigned, but the elements of a Java
   * array stay writable. Storing into an element changes the table for every reader of the field,
   * so clone the array before altering a copy.
   */
  public static final int[] attrSet1;

  public static final int[] attrSet2;

  public static final int[] attrSet3;

  public static final int[] attrSet4;

  public static final int[] attrSet5;

  public static final int[] attrSet6;

  public static final int[] attrSet7;

  public static final int[] attrSet8;

  public static final int[] attrSet9;

  public static final int[] attrSet10;

  public static final int[] attrSet11;

  public static final int[] attrSet12;

  public static final int[] attrSet13;

  public static final int[] attrSet14;

  public static final int[] attrSet15;

  public static final int[] attrSet16;

  public static final int[] attrSet17;

  public static final int[] attrSet18;

  public static final int[] attrSet19;

  public static final int[] attrSet20;

  public static final int[] attrSet21;

  public static final int[] attrSet22;

  public static final int[] attrSet23;

  public static final int[] attrSet24;

  public static final int[] attrSet25;

  public static final int[] attrSet26;

  public static final int[] attrSet27;

  public static final int[] attrSet28;

  public static final int[] attrSet29;

  public static final int[] attrSet30;

  public static final int[] attrSet31;

  public static final int[] attrSet32;

  public static final int[] attrSet33;

  public static final int[] attrSet34;

  public static final int[] attrSet35;

  public static final int[] attrSet36;

  public static final int[] attrSet37;

  public static final int[] attrSet38;

  public static final int[] attrSet39;

  public static final int[] attrSet40;

  public static final int[] attrSet41;

  public static final int[] attrSet42;

  public static final int[] attrSet43;

  public static final int[] attrSet44;

  public static final int[] attrSet45;

  public static final int[] attrSet46;

  public static final int[] attrSet47;

  public static final int[] attrSet48;

  public static final int[] attrSet49;

  public static final int[] attrSet50;

  public static final int[] attrSet51;

  public static final int[] attrSet52;

  public static final int[] attrSet53;

  public static final int[] attrSet54;

  public static final int[] attrSet55;

  public static final int[] attrSet56;

  public static final int[] attrSet57;

  public static final int[] attrSet58;

  public static final int[] attrSet59;

  public static final int[] attrSet60;

  public static final int[] attrSet61;

  public static final int[] attrSet62;

  public static final int[] attrSet63;

  public static final int[] attrSet64;

  public static final int[] attrSet65;

  public static final int[] attrSet66;

  public static final int[] attrSet67;

  public static final int[] attrSet68;

  public static final int[] attrSet69;

  public static final int[] attrSet70;

  public static final int[] attrSet71;

  public static final int[] attrSet72;

  public static final int[] attrSet73;

  public static final int[] attrSet74;

  public static final int[] attrSet75;

  public static final int[] attrSet76;

  public static final int[] attrSet77;

  public static final int[] attrSet78;

  public static final int[] attrSet79;

  public static final int[] attrSet80;

  public static final int[] attrSet81;

  public static final int[] attrSet82;

  public static final int[] attrSet83;

  public static final int[] attrSet84;

  public static final int[] attrSet85;

  public static final int[] attrSet86;

  public static final int[] attrSet87;

  public static final int[] attrSet88;

  public static final int[] attrSet89;

  public static final int[] attrSet90;

  public static final int[] attrSet91;

  public static final int[] attrSet92;

  public static final int[] attrSet93;

  public static final int[] attrSet94;

  public static final int[] attrSet95;

  public static final int[] attrSet96;

  public static final int[] attrSet97;

  public static final int[] attrSet98;

  public static final int[] attrSet99;

  public static final int[] attrSet100;

  public static final int[] attrSet101;

  public static final int[] attrSet102;

  public static final int[] attrSet103;

  public static final int[] attrSet104;

  public static final int[] attrSet105;

  public static final int[] attrSet106;

  public static final int[] attrSet107;

  public static final int[] attrSet108;

  public static final int[] attrSet109;

  public static final int[] attrSet110;

  public static final int[] attrSet111;

  public static final int[] attrSet112;

  public static final int[] attrSet113;

  public static final int[] attrSet114;

  public static final int[] attrSet115;

  public static final int[] attrSet116;

  public static final int[] attrSet117;

  public static final int[] attrSet118;

  public static final int[] attrSet119;

  public static final int[] attrSet120;

  public static final int[] attrSet121;

  public static final int[] attrSet122;

  public static final int[] attrSet123;

  public static final int[] attrSet124;

  public static final int[] attrSet125;

  public static final int[] attrSet126;

  public static final int[] attrSet127;

  public static final int[] attrSet128;

  public static final int[] attrSet129;

  public static final int[] attrSet130;

  public static final int[] attrSet131;

  public static final int[] attrSet132;

  public static final int[] attrSet133;

  public static final int[] attrSet134;

  public static final int[] attrSet135;

  public static final int[] attrSet136;

  public static final int[] attrSet137;

  public static final int[] attrSet138;

  public static final int[] attrSet139;

  public static final int[] attrSet140;

  public static final int[] attrSet141;

  public static final int[] attrSet142;

  /**
   * This is the last array declared; attrSet1 to attrSet143 make 143 arrays in all.
   */
  public static final int[] attrSet143;

  static {
    // Assignments run top to bottom when the class initializes, and each attrSet<M>Index<N>
    // receives the number N. The values live here rather than at the declarations. Removing an
    // assignment leaves a blank final unassigned, and Java rejects that at compile time.
    attrSet30Index16 = 16;
    attrSet89Index0 = 0;
    attrSet113Index0 = 0;
    attrSet121Index3 = 3;
    attrSet131Index5 = 5;
    attrSet133Index41 = 41;
    attrSet23Index0 = 0;
    attrSet30Index17 = 17;
    attrSet78Index0 = 0;
    attrSet89Index1 = 1;
    attrSet121Index4 = 4;
    attrSet131Index6 = 6;
    attrSet133Index42 = 42;
    attrSet23Index1 = 1;
    attrSet30Index18 = 18;
    attrSet78Index1 = 1;
    attrSet89Index2 = 2;
    attrSet114Index0 = 0;
    attrSet121Index5 = 5;
    attrSet131Index7 = 7;
    attrSet133Index43 = 43;
    attrSet23Index2 = 2;
    attrSet30Index19 = 19;
    attrSet48Index0 = 0;
    attrSet78Index2 = 2;
    attrSet89Index3 = 3;
    attrSet114Index1 = 1;
    attrSet121Index6 = 6;
    attrSet131Index8 = 8;
    attrSet133Index44 = 44;
    attrSet30Index20 = 20;
    attrSet48Index2 = 2;
    attrSet78Index3 = 3;
    attrSet89Index4 = 4;
    attrSet114Index2 = 2;
    attrSet121Index7 = 7;
    attrSet131Index9 = 9;
    attrSet133Index45 = 45;
    attrSet24Index0 = 0;
    attrSet30Index21 = 21;
    attrSet48Index3 = 3;
    attrSet78Index4 = 4;
    attrSet114Index3 = 3;
    attrSet121Index8 = 8;
    attrSet131Index10 = 10;
    attrSet133Index46 = 46;
    attrSet20Index0 = 0;
    attrSet24Index1 = 1;
    attrSet30Index22 = 22;
    attrSet48Index4 = 4;
    attrSet78Index5 = 5;
    attrSet114Index4 = 4;
    attrSet121Index9 = 9;
    attrSet131Index12 = 12;
    attrSet133Index47 = 47;
    attrSet20Index1 = 1;
    attrSet24Index2 = 2;
    attrSet30Index23 = 23;
    attrSet48Index5 = 5;
    attrSet78Index6 = 6;
    attrSet114Index5 = 5;
    attrSet131Index14 = 14;
    attrSet133Index48 = 48;
    attrSet20Index2 = 2;
    attrSet24Index3 = 3;
    attrSet30Index24 = 24;
    attrSet48Index6 = 6;
    attrSet78Index7 = 7;
    attrSet114Index6 = 6;
    attrSet133Index49 = 49;
    attrSet20Index3 = 3;
    attrSet24Index4 = 4;
    attrSet30Index25 = 25;
    attrSet74Index0 = 0;
    attrSet78Index8 = 8;
    attrSet114Index7 = 7;
    attrSet132Index0 = 0;
    attrSet133Index50 = 50;
    attrSet20Index4 = 4;
    attrSet24Index5 = 5;
    attrSet30Index26 = 26;
    attrSet49Index0 = 0;
    attrSet74Index1 = 1;
    attrSet78Index9 = 9;
    attrSet114Index8 = 8;
    attrSet133Index51 = 51;
    attrSet20Index5 = 5;
    attrSet24Index6 = 6;
    attrSet30Index27 = 27;
    attrSet49Index1 = 1;
    attrSet74Index2 = 2;
    attrSet114Index9 = 9;
    // attrSet133's constants are assigned in two runs, 0 upward and 41 upward, and the runs are
    // interleaved with those of other arrays. Only the name and the value matter, not the order.
    attrSet133Index0 = 0;
    attrSet133Index52 = 52;
    attrSet20Index6 = 6;
    attrSet24Index7 = 7;
    attrSet30Index28 = 28;
    attrSet74Index3 = 3;
    attrSet79Index0 = 0;
    attrSet114Index10 = 10;
    attrSet133Index1 = 1;
    attrSet133Index53 = 53;
    attrSet20Index7 = 7;
    attrSet24Index8 = 8;
    attrSet30Index29 = 29;
    attrSet50Index0 = 0;
    attrSet74Index4 = 4;
    attrSet79Index1 = 1;
    attrSet114Index11 = 11;
    attrSet133Index2 = 2;
    attrSet133Index54 = 54;
    attrSet20Index8 = 8;
    attrSet24Index9 = 9;
    attrSet30Index30 = 30;
    attrSet50Index1 = 1;
    attrSet74Index5 = 5;
    attrSet79Index2 = 2;
    attrSet114Index12 = 12;
    attrSet133Index3 = 3;
    attrSet133Index55 = 55;
    attrSet20Index9 = 9;
    attrSet24Index10 = 10;
    attrSet30Index31 = 31;
    attrSet50Index2 = 2;
    attrSet74Index6 = 6;
    attrSet79Index3 = 3;
    attrSet99Index0 = 0;
    attrSet129Index0 = 0;
    attrSet133Index4 = 4;
    attrSet133Index56 = 56;
    attrSet20Index10 = 10;
    attrSet24Index11 = 11;
    attrSet30Index32 = 32;
    attrSet50Index3 = 3;
    attrSet79Index4 = 4;
    attrSet99Index1 = 1;
    attrSet115Index0 = 0;
    attrSet129Index1 = 1;
    attrSet133Index5 = 5;
    attrSet133Index57 = 57;
    attrSet20Index11 = 11;
    attrSet24Index12 = 12;
    attrSet30Index33 = 33;
    attrSet50Index4 = 4;
    attrSet75Index0 = 0;
    attrSet79Index5 = 5;
    attrSet99Index2 = 2;
    attrSet115Index3 = 3;
    attrSet129Index2 = 2;
    attrSet133Index6 = 6;
    attrSet133Index58 = 58;
    attrSet20Index12 = 12;
    attrSet24Index13 = 13;
    attrSet30Index34 = 34;
    attrSet50Index5 = 5;
    attrSet75Index1 = 1;
    attrSet79Index6 = 6;
    attrSet99Index3 = 3;
    attrSet115Index4 = 4;
    attrSet133Index7 = 7;
    attrSet133Index59 = 59;
    attrSet20Index13 = 13;
    attrSet24Index14 = 14;
    attrSet30Index35 = 35;
    attrSet50Index6 = 6;
    attrSet75Index2 = 2;
    attrSet79Index7 = 7;
    attrSet99Index4 = 4;
    attrSet115Index7 = 7;
    attrSet130Index0 = 0;
    attrSet133Index8 = 8;
    attrSet133Index60 = 60;
    attrSet20Index14 = 14;
    attrSet24Index15 = 15;
    attrSet30Index36 = 36;
    attrSet50Index7 = 7;
    attrSet75Index3 = 3;
    // For attrSet79 the assignments jump from 7 to 11, so positions 8, 9 and 10 have no name.
    attrSet79Index11 = 11;
    attrSet115Index8 = 8;
    attrSet130Index1 = 1;
    attrSet133Index9 = 9;
    attrSet133Index61 = 61;
    attrSet20Index15 = 15;
    attrSet24Index16 = 16;
    attrSet30Index37 = 37;
    attrSet50Index8 = 8;
    attrSet75Index4 = 4;
    attrSet79Index12 = 12;
    attrSet100Index0 = 0;
    attrSet115Index9 = 9;
    attrSet130Index2 = 2;
    attrSet133Index10 = 10;
    attrSet133Index64 = 64;
    attrSet20Index16 = 16;
    attrSet24Index17 = 17;
    attrSet30Index39 = 39;
    attrSet50Index9 = 9;
    attrSet75Index5 = 5;
    attrSet100Index1 = 1;
    attrSet115Index10 = 10;
    attrSet130Index3 = 3;
    attrSet133Index11 = 11;
    attrSet133Index65 = 65;
    attrSet20Index17 = 17;
    attrSet24Index18 = 18;
    attrSet30Index40 = 40;
    attrSet50Index10 = 10;
    attrSet75Index6 = 6;
    attrSet80Index0 = 0;
    attrSet100Index2 = 2;
    attrSet115Index11 = 11;
    attrSet130Index4 = 4;
    attrSet133Index12 = 12;
    attrSet133Index66 = 66;
    attrSet20Index18 = 18;
    attrSet24Index19 = 19;
    attrSet30Index41 = 41;
    attrSet50Index11 = 11;
    attrSet75Index7 = 7;
    attrSet80Index1 = 1;
    attrSet100Index3 = 3;
    attrSet115Index16 = 16;
    attrSet130Index5 = 5;
    attrSet133Index13 = 13;
    attrSet133Index67 = 67;
    attrSet20Index19 = 19;
    attrSet24Index20 = 20;
    attrSet50Index12 = 12;
    attrSet75Index8 = 8;
    attrSet80Index2 = 2;
    attrSet100Index4 = 4;
    attrSet115Index17 = 17;
    attrSet130Index6 = 6;
    attrSet133Index14 = 14;
    attrSet133Index68 = 68;
    attrSet20Index20 = 20;
    attrSet24Index21 = 21;
    attrSet31Index0 = 0;
    attrSet50Index15 = 15;
    attrSet75Index9 = 9;
    attrSet80Index3 = 3;
    attrSet100Index5 = 5;
    attrSet115Index24 = 24;
    attrSet130Index7 = 7;
    attrSet133Index15 = 15;
    attrSet133Index69 = 69;
    attrSet20Index21 = 21;
    attrSet24Index23 = 23;
    attrSet31Index1 = 1;
    attrSet50Index16 = 16;
    attrSet75Index10 = 10;
    attrSet80Index4 = 4;
    attrSet100Index6 = 6;
    attrSet115Index27 = 27;
    attrSet130Index8 = 8;
    attrSet133Index16 = 16;
    attrSet133Index70 = 70;
    attrSet20Index22 = 22;
    attrSet31Index2 = 2;
    attrSet75Index11 = 11;
    attrSet80Index6 = 6;
    attrSet100Index7 = 7;
    attrSet130Index9 = 9;
    attrSet133Index17 = 17;
    attrSet133Index71 = 71;
    attrSet20Index23 = 23;
    attrSet31Index3 = 3;
    attrSet51Index0 = 0;
    attrSet75Index12 = 12;
    attrSet80Index7 = 7;
    attrSet100Index8 = 8;
    attrSet116Index0 = 0;
    attrSet130Index10 = 10;
    attrSet133Index18 = 18;
    attrSet133Index72 = 72;
    attrSet20Index24 = 24;
    attrSet31Index4 = 4;
    attrSet75Index13 = 13;
    attrSet80Index8 = 8;
    attrSet100Index9 = 9;
    attrSet116Index1 = 1;
    attrSet130Index11 = 11;
    attrSet133Index19 = 19;
    attrSet133Index73 = 73;
    attrSet20Index25 = 25;
    // This is attrSet27's only index assignment.
    attrSet27Index3 = 3;
    attrSet31Index5 = 5;
    attrSet52Index0 = 0;
    attrSet75Index14 = 14;
    attrSet80Index9 = 9;
    attrSet100Index10 = 10;
    attrSet116Index2 = 2;
    attrSet130Index12 = 12;
    attrSet133Index20 = 20;
    attrSet20Index26 = 26;
    attrSet31Index6 = 6;
    attrSet52Index1 = 1;
    attrSet75Index15 = 15;
    attrSet80Index10 = 10;
    attrSet100Index11 = 11;
    attrSet116Index3 = 3;
    attrSet130Index13 = 13;
    attrSet133Index21 = 21;
    attrSet134Index0 = 0;
    attrSet28Index0 = 0;
    attrSet75Index16 = 16;
    attrSet100Index12 = 12;
    attrSet116Index4 = 4;
    attrSet130Index14 = 14;
    attrSet133Index22 = 22;
    attrSet134Index1 = 1;
    attrSet75Index19 = 19;
    attrSet100Index13 = 13;
    attrSet116Index5 = 5;
    attrSet130Index15 = 15;
    attrSet133Index23 = 23;
    attrSet134Index2 = 2;
    attrSet22Index0 = 0;
    attrSet33Index0 = 0;
    attrSet75Index20 = 20;
    attrSet100Index14 = 14;
    attrSet116Index6 = 6;
    attrSet130Index16 = 16;
    attrSet133Index24 = 24;
    attrSet22Index1 = 1;
    attrSet30Index0 = 0;
    attrSet33Index1 = 1;
    attrSet55Index0 = 0;
    attrSet75Index21 = 21;
    attrSet83Index0 = 0;
    attrSet100Index15 = 15;
    attrSet116Index7 = 7;
    attrSet130Index17 = 17;
    attrSet133Index25 = 25;
    attrSet11Index0 = 0;
    attrSet22Index2 = 2;
    attrSet30Index1 = 1;
    attrSet55Index1 = 1;
    attrSet83Index1 = 1;
    attrSet116Index8 = 8;
    attrSet130Index18 = 18;
    attrSet133Index26 = 26;
    attrSet11Index1 = 1;
    attrSet22Index3 = 3;
    attrSet30Index2 = 2;
    attrSet34Index0 = 0;
    attrSet55Index2 = 2;
    attrSet76Index0 = 0;
    attrSet116Index9 = 9;
    attrSet130Index19 = 19;
    attrSet133Index27 = 27;
    attrSet11Index2 = 2;
    attrSet22Index4 = 4;
    attrSet30Index3 = 3;
    attrSet34Index1 = 1;
    attrSet76Index1 = 1;
    attrSet84Index0 = 0;
    attrSet130Index20 = 20;
    attrSet133Index28 = 28;
    attrSet11Index3 = 3;
    attrSet22Index5 = 5;
    attrSet30Index4 = 4;
    attrSet34Index2 = 2;
    attrSet76Index2 = 2;
    attrSet84Index1 = 1;
    attrSet130Index21 = 21;
    attrSet133Index29 = 29;
    attrSet11Index4 = 4;
    attrSet22Index6 = 6;
    attrSet30Index5 = 5;
    attrSet76Index3 = 3;
    attrSet118Index2 = 2;
    attrSet130Index22 = 22;
    attrSet133Index30 = 30;
    attrSet11Index5 = 5;
    attrSet22Index7 = 7;
    attrSet30Index6 = 6;
    attrSet118Index3 = 3;
    attrSet130Index23 = 23;
    attrSet133Index31 = 31;
    attrSet11Index6 = 6;
    attrSet22Index8 = 8;
    attrSet30Index7 = 7;
    attrSet77Index1 = 1;
    attrSet86Index0 = 0;
    attrSet118Index4 = 4;
    attrSet130Index24 = 24;
    attrSet133Index32 = 32;
    attrSet11Index7 = 7;
    attrSet22Index9 = 9;
    attrSet30Index8 = 8;
    attrSet77Index2 = 2;
    attrSet86Index1 = 1;
    attrSet118Index5 = 5;
    attrSet130Index25 = 25;
    attrSet133Index33 = 33;
    attrSet11Index8 = 8;
    attrSet22Index10 = 10;
    attrSet30Index9 = 9;
    attrSet61Index3 = 3;
    attrSet77Index3 = 3;
    attrSet86Index2 = 2;
    attrSet108Index0 = 0;
    attrSet118Index6 = 6;
    attrSet130Index26 = 26;
    attrSet133Index34 = 34;
    attrSet22Index11 = 11;
    attrSet30Index10 = 10;
    attrSet61Index4 = 4;
    attrSet77Index4 = 4;
    attrSet133Index35 = 35;
    attrSet22Index12 = 12;
    attrSet30Index11 = 11;
    attrSet61Index5 = 5;
    attrSet77Index5 = 5;
    attrSet87Index0 = 0;
    attrSet131Index0 = 0;
    attrSet133Index36 = 36;
    attrSet13Index0 = 0;
    attrSet22Index13 = 13;
    attrSet30Index12 = 12;
    attrSet77Index7 = 7;
    attrSet87Index1 = 1;
    attrSet131Index1 = 1;
    attrSet133Index37 = 37;
    attrSet13Index1 = 1;
    attrSet22Index14 = 14;
    attrSet30Index13 = 13;
    attrSet77Index8 = 8;
    attrSet87Index2 = 2;
    attrSet111Index0 = 0;
    attrSet121Index0 = 0;
    attrSet131Index2 = 2;
    attrSet133Index38 = 38;
    attrSet13Index2 = 2;
    attrSet22Index15 = 15;
    attrSet30Index14 = 14;
    attrSet77Index9 = 9;
    attrSet121Index1 = 1;
    attrSet131Index3 = 3;
    attrSet133Index39 = 39;
    attrSet22Index16 = 16;
    attrSet30Index15 = 15;
    attrSet77Index10 = 10;
    attrSet121Index2 = 2;
    attrSet131Index4 = 4;
    // This is the last index assignment. The index values do not read the arrays, so they stay the
    // same even if an array's contents change. Inserting or removing an array entry therefore
    // shifts the positions that later constants point at.
    attrSet133Index40 = 40;
    // attrSet1 has 29 entries, and no index constant names a position in it. The arrays are built
    // after all index constants, but neither kind reads the other, so the order of the two parts
    // of this block does not matter.
    attrSet1 = new int[] {
        2130903147, 2130903154, 2130903155, 2130903372, 2130903373, 2130903374, 2130903375, 2130903376,
        2130903377, 2130903418, 2130903436, 2130903437, 2130903469, 2130903586, 2130903594, 2130903600,
        2130903601, 2130903605, 2130903618, 2130903640, 2130903758, 2130903880, 2130903928, 2130903935,
        2130903936, 2130904040, 2130904044, 2130904163, 2130904177
    };
    // attrSet2 and attrSet3 each hold a single value; a one-element array still needs index 0 to
    // read it.
    attrSet2 = new int[] {
        16842931
    };
    attrSet3 = new int[] {
        16843071
    };
    // attrSet4 has length zero. A loop over it runs no times, and any indexed read throws
    // ArrayIndexOutOfBoundsException. attrSet14 is built the same way.
    attrSet4 = new int[0];
    attrSet5 = new int[] {
        2130903147, 2130903154, 2130903289, 2130903586, 2130904044, 2130904177
    };
    attrSet6 = new int[] {
        2130903496, 2130903624
    };
    attrSet7 = new int[] {
        16842994, 2130903219, 2130903222, 2130903747, 2130903748, 2130903876, 2130903989, 2130903997
    };
    // attrSet8 and attrSet124 have identical contents but are separate objects. For them == is
    // false and Arrays.equals is true, and writing into one leaves the other unchanged.
    attrSet8 = new int[] {
        16843036, 16843156, 16843157, 16843158, 16843532, 16843533
    };
    attrSet9 = new int[] {
        16842960, 16843161
    };
    attrSet10 = new int[] {
        16843161, 16843849, 16843850, 16843851
    };
    attrSet11 = new int[] {
        16842964, 16843919, 16844096, 2130903469, 2130903497, 2130903736, 2130903737, 2130903738,
        2130904030
    };
    attrSet12 = new int[] {
        2130904021, 2130904022, 2130904026, 2130904027
    };
    attrSet13 = new int[] {
        2130903733, 2130903734, 2130903735
    };
    attrSet14 = new int[0];
    attrSet15 = new int[] {
        16843033, 2130904010, 2130904160, 2130904161
    };
    attrSet16 = new int[] {
        16843074, 2130904154, 2130904155, 2130904156
    };
    attrSet17 = new int[] {
        16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667
    };
    attrSet18 = new int[] {
        16842804, 2130903140, 2130903141, 2130903142, 2130903143, 2130903144, 2130903449, 2130903450,
        2130903451, 2130903452, 2130903454, 2130903455, 2130903456, 2130903457, 2130903473, 2130903529,
        2130903565, 2130903574, 2130903668, 2130903740, 2130904086, 2130904135
    };
    // attrSet19 has 127 entries, more than any other array here, and no attrSet19Index constant is
    // declared for it.
    attrSet19 = new int[] {
        16842839, 16842926, 2130903040, 2130903041, 2130903042, 2130903043, 2130903044, 2130903045,
        2130903046, 2130903047, 2130903048, 2130903049, 2130903050, 2130903051, 2130903052, 2130903054,
        2130903055, 2130903056, 2130903057, 2130903058, 2130903059, 2130903060, 2130903061, 2130903062,
        2130903063, 2130903064, 2130903065, 2130903066, 2130903067, 2130903068, 2130903069, 2130903070,
        2130903071, 2130903072, 2130903077, 2130903082, 2130903083, 2130903084, 2130903085, 2130903138,
        2130903192, 2130903211, 2130903212, 2130903213, 2130903214, 2130903215, 2130903224, 2130903225,
        2130903242, 2130903253, 2130903302, 2130903303, 2130903304, 2130903306, 2130903307, 2130903308,
        2130903309, 2130903334, 2130903336, 2130903358, 2130903387, 2130903433, 2130903434, 2130903435,
        2130903439, 2130903444, 2130903462, 2130903463, 2130903466, 2130903467, 2130903468, 2130903600,
        2130903616, 2130903743, 2130903744, 2130903745, 2130903746, 2130903749, 2130903750, 2130903751,
        2130903752, 2130903753, 2130903754, 2130903755, 2130903756, 2130903757, 2130903906, 2130903907,
        2130903908, 2130903927, 2130903929, 2130903940, 2130903942, 2130903943, 2130903944, 2130903963,
        2130903964, 2130903965, 2130903966, 2130904007, 2130904008, 2130904051, 2130904109, 2130904111,
        2130904112, 2130904113, 2130904115, 2130904116, 2130904117, 2130904118, 2130904124, 2130904125,
        2130904180, 2130904181, 2130904183, 2130904184, 2130904218, 2130904227, 2130904228, 2130904229,
        2130904230, 2130904231, 2130904232, 2130904233, 2130904234, 2130904235, 2130904236
    };
    // Tracing attrSet20, the last row holds 2130903888, 2130904216 and 2130904217, which sit at
    // positions 24, 25 and 26. That matches attrSet20Index24 to attrSet20Index26.
    attrSet20 = new int[] {
        2130903137, 2130903148, 2130903158, 2130903159, 2130903160, 2130903161, 2130903162, 2130903164,
        2130903165, 2130903166, 2130903167, 2130903168, 2130903169, 2130903170, 2130903171, 2130903172,
        2130903173, 2130903174, 2130903602, 2130903603, 2130903667, 2130903816, 2130903820, 2130903886,
        2130903888, 2130904216, 2130904217
    };
    attrSet21 = new int[] {
        16843065, 2130903591, 2130903619, 2130903828, 2130903982, 2130903984, 2130904192, 2130904195,
        2130904200
    };
    // attrSet22 lists 2130903469 at position 2, while attrSet11 has it at 3, attrSet48 at 1 and
    // attrSet47 at 0. The same identifier has a different position in each array.
    attrSet22 = new int[] {
        2130903081, 2130903156, 2130903469, 2130903515, 2130903516, 2130903517, 2130903518, 2130903519,
        2130903520, 2130903521, 2130903595, 2130903825, 2130903879, 2130903898, 2130903900, 2130903901,
        2130903950
    };
    attrSet23 = new int[] {
        16843072, 2130903364, 2130903634, 2130903969, 2130903977
    };
    // attrSet24 has 24 entries: rows of eight, eight and eight. Position 23 is 2130903981, which
    // attrSet24Index23 reaches.
    attrSet24 = new int[] {
        16843039, 16843040, 16843840, 2130903156, 2130903181, 2130903182, 2130903183, 2130903184,
        2130903185, 2130903187, 2130903188, 2130903189, 2130903190, 2130903581, 2130903763, 2130903764,
        2130903765, 2130903898, 2130903900, 2130903901, 2130903905, 2130903969, 2130903977, 2130903981
    };
    attrSet25 = new int[] {
        2130903086
    };
    attrSet26 = new int[] {
        2130903939, 2130903980
    };
    // attrSet27 has 13 entries. Slot 3 is 2130903229, the only position named by a constant.
    attrSet27 = new int[] {
        16843071, 16843072, 2130903228, 2130903229, 2130903230, 2130903232, 2130903233, 2130903234,
        2130903378, 2130903379, 2130903381, 2130903382, 2130903384
    };
    attrSet28 = new int[] {
        2130903236
    };
    attrSet29 = new int[] {
        16843016, 2130903239, 2130903240, 2130903241
    };
    // attrSet30 has 42 entries in ascending order. Counting nine values in the first row and eight
    // in each row after, attrSet30Index41 reaches 2130904136 and attrSet30Index16 reaches
    // 2130903260. Inserting a value in the middle would move every later value up one slot, so
    // attrSet30Index17 to attrSet30Index41 would then read the wrong entries unless they were
    // renumbered.
    attrSet30 = new int[] {
        16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130903245, 2130903246,
        2130903250, 2130903251, 2130903254, 2130903255, 2130903256, 2130903258, 2130903259, 2130903260,
        2130903261, 2130903262, 2130903263, 2130903264, 2130903269, 2130903270, 2130903271, 2130903273,
        2130903282, 2130903283, 2130903284, 2130903285, 2130903286, 2130903287, 2130903288, 2130903485,
        2130903592, 2130903606, 2130903610, 2130903952, 2130903969, 2130903977, 2130903986, 2130904126,
        2130904136
    };
    attrSet31 = new int[] {
        2130903244, 2130903265, 2130903266, 2130903267, 2130903967, 2130903998, 2130903999
    };
    attrSet32 = new int[] {
        2130903620, 2130903622, 2130903623
    };
    attrSet33 = new int[] {
        2130903278, 2130903281
    };
    attrSet34 = new int[] {
        2130903279, 2130903794, 2130903968
    };
    attrSet35 = new int[] {
        2130903293, 2130903294, 2130903295, 2130903385, 2130903499, 2130903500, 2130903501, 2130903502,
        2130903503, 2130903504, 2130903505, 2130903506, 2130903514, 2130903576, 2130903819, 2130903957,
        2130903959, 2130904031, 2130904163, 2130904165, 2130904166, 2130904173, 2130904176, 2130904179
    };
    attrSet36 = new int[] {
        2130903677, 2130903678
    };
    attrSet37 = new int[] {
        16843173, 16843551, 16844359, 2130903087, 2130903663
    };
    attrSet38 = new int[] {
        16843015, 2130903216, 2130903226, 2130903227
    };
    attrSet39 = new int[] {
        16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
        16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556,
        16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130903092, 2130903176,
        2130903177, 2130903178, 2130903238, 2130903368, 2130903448, 2130903545, 2130903546, 2130903547,
        2130903548, 2130903549, 2130903550, 2130903551, 2130903552, 2130903553, 2130903554, 2130903555,
        2130903556, 2130903557, 2130903559, 2130903560, 2130903561, 2130903562, 2130903563, 2130903679,
        2130903680, 2130903681, 2130903682, 2130903683, 2130903684, 2130903685, 2130903686, 2130903687,
        2130903688, 2130903689, 2130903690, 2130903691, 2130903692, 2130903693, 2130903694, 2130903695,
        2130903696, 2130903697, 2130903698, 2130903699, 2130903700, 2130903701, 2130903702, 2130903703,
        2130903704, 2130903705, 2130903706, 2130903707, 2130903708, 2130903709, 2130903710, 2130903711,
        2130903712, 2130903713, 2130903714, 2130903715, 2130903716, 2130903717, 2130903718, 2130903719,
        2130903720, 2130903722, 2130903723, 2130903724, 2130903725, 2130903726, 2130903727, 2130903728,
        2130903729, 2130903870, 2130903871, 2130903914, 2130903921, 2130904204, 2130904206, 2130904219
    };
    attrSet40 = new int[] {
        16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16843039, 16843040,
        16843071, 16843072, 16843699, 16843700, 16843840, 2130903176, 2130903177, 2130903178, 2130903238,
        2130903365, 2130903368, 2130903545, 2130903546, 2130903547, 2130903548, 2130903549, 2130903550,
        2130903551, 2130903552, 2130903553, 2130903554, 2130903555, 2130903556, 2130903557, 2130903559,
        2130903560, 2130903561, 2130903562, 2130903563, 2130903671, 2130903679, 2130903680, 2130903681,
        2130903682, 2130903683, 2130903684, 2130903685, 2130903686, 2130903687, 2130903688, 2130903689,
        2130903690, 2130903691, 2130903692, 2130903693, 2130903694, 2130903695, 2130903696, 2130903697,
        2130903698, 2130903699, 2130903700, 2130903701, 2130903702, 2130903703, 2130903704, 2130903705,
        2130903706, 2130903707, 2130903708, 2130903709, 2130903710, 2130903711, 2130903712, 2130903713,
        2130903714, 2130903715, 2130903716, 2130903717, 2130903718, 2130903719, 2130903720, 2130903722,
        2130903723, 2130903724, 2130903725, 2130903726, 2130903727, 2130903728, 2130903729, 2130903732
    };
    attrSet41 = new int[] {
        2130903370, 2130903925
    };
    // attrSet42 matches much of attrSet39 but adds 16843189, 16843190 and 2130903432 and lacks
    // 2130904219. As a result, values shared by the two arrays sit at different positions from
    // 16843551 onward.
    attrSet42 = new int[] {
        16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
        16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554,
        16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840,
        2130903092, 2130903176, 2130903177, 2130903178, 2130903238, 2130903368, 2130903432, 2130903448,
        2130903545, 2130903546, 2130903547, 2130903548, 2130903549, 2130903550, 2130903551, 2130903552,
        2130903553, 2130903554, 2130903555, 2130903556, 2130903557, 2130903559, 2130903560, 2130903561,
        2130903562, 2130903563, 2130903679, 2130903680, 2130903681, 2130903682, 2130903683, 2130903684,
        2130903685, 2130903686, 2130903687, 2130903688, 2130903689, 2130903690, 2130903691, 2130903692,
        2130903693, 2130903694, 2130903695, 2130903696, 2130903697, 2130903698, 2130903699, 2130903700,
        2130903701, 2130903702, 2130903703, 2130903704, 2130903705, 2130903706, 2130903707, 2130903708,
        2130903709, 2130903710, 2130903711, 2130903712, 2130903713, 2130903714, 2130903715, 2130903716,
        2130903717, 2130903718, 2130903719, 2130903720, 2130903722, 2130903723, 2130903724, 2130903725,
        2130903726, 2130903727, 2130903728, 2130903729, 2130903870, 2130903871, 2130903914, 2130903921,
        2130904204, 2130904206
    };
    attrSet43 = new int[] {
        2130903662, 2130904029
    };
    attrSet44 = new int[] {
        16842931, 2130903674, 2130903675, 2130903676, 2130903721, 2130903730, 2130903731
    };
    attrSet45 = new int[] {
        2130903136, 2130903412, 2130903413, 2130903414, 2130903415, 2130903416, 2130903417, 2130903419,
        2130903420
    };
    attrSet46 = new int[] {
        2130903134, 2130903135, 2130903175, 2130903301, 2130903453, 2130903580, 2130904006, 2130904138
    };
    attrSet47 = new int[] {
        2130903469
    };
    // attrSet48 has seven entries; slot 6 holds 2130903990, reached by attrSet48Index6.
    attrSet48 = new int[] {
        2130903292, 2130903469, 2130903507, 2130903508, 2130903592, 2130903986, 2130903990
    };
    attrSet49 = new int[] {
        2130903179, 2130903180
    };
    // attrSet50 has 17 entries: nine, then eight, then one. Slot 15 is 2130903986 and slot 16 is
    // 2130904212.
    attrSet50 = new int[] {
        16842766, 2130903156, 2130903157, 2130903191, 2130903469, 2130903485, 2130903522, 2130903523,
        2130903592, 2130903604, 2130903818, 2130903934, 2130903952, 2130903969, 2130903977, 2130903986,
        2130904212
    };
    // attrSet51 is the one-element array whose value equals attrSet49[0].
    attrSet51 = new int[] {
        2130903179
    };
    attrSet52 = new int[] {
        2130903651, 2130903741
    };
    attrSet53 = new int[] {
        2130903566, 2130903567, 2130903568, 2130903569, 2130903570, 2130903571, 2130903572
    };
    attrSet54 = new int[] {
        16844082, 16844083, 16844095, 16844143, 16844144, 2130903564, 2130903573, 2130903574, 2130903575,
        2130904211
    };
    attrSet55 = new int[] {
        16843017, 16843264, 2130903578
    };
    attrSet56 = new int[] {
        16842755, 16842960, 16842961
    };
    attrSet57 = new int[] {
        16842755, 16842961
    };
    attrSet58 = new int[] {
        16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
        16844049, 16844050, 16844051
    };
    attrSet59 = new int[] {
        16843173, 16844052
    };
    attrSet60 = new int[] {
        2130903089, 2130903210, 2130903386, 2130903407, 2130903896, 2130903953, 2130903954, 2130903955,
        2130904221
    };
    attrSet61 = new int[] {
        2130903763, 2130903764, 2130903765, 2130903898, 2130903900, 2130903901, 2130903903, 2130903905
    };
    attrSet62 = new int[] {
        16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
        16843560, 16843770, 16843840, 2130903411, 2130903579, 2130903870, 2130903872, 2130904204, 2130904206
    };
    attrSet63 = new int[] {
        16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
        16843840, 2130903411, 2130903579, 2130903870, 2130903872, 2130904204, 2130904206, 2130904223,
        2130904224, 2130904225, 2130904226
    };
    attrSet64 = new int[] {
        2130903411, 2130903448, 2130903579, 2130903660, 2130903872, 2130903914, 2130903916, 2130903917,
        2130903918, 2130903919, 2130904000, 2130904204
    };
    attrSet65 = new int[] {
        16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
        16843840, 2130903411, 2130903579, 2130903870, 2130903872, 2130904204, 2130904206, 2130904222,
        2130904223, 2130904224, 2130904225
    };
    attrSet66 = new int[] {
        2130903579, 2130903872, 2130903873, 2130903874, 2130903889, 2130903891, 2130903892, 2130904208,
        2130904209, 2130904210
    };
    attrSet67 = new int[] {
        16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702,
        2130903176, 2130903177, 2130903178, 2130903238, 2130903368, 2130903679, 2130903680, 2130903681,
        2130903682, 2130903683, 2130903684, 2130903685, 2130903686, 2130903687, 2130903688, 2130903689,
        2130903690, 2130903691, 2130903692, 2130903693, 2130903694, 2130903695, 2130903696, 2130903697,
        2130903698, 2130903699, 2130903700, 2130903701, 2130903702, 2130903703, 2130903704, 2130903705,
        2130903706, 2130903707, 2130903708, 2130903709, 2130903711, 2130903712, 2130903713, 2130903714,
        2130903715, 2130903716, 2130903717, 2130903718, 2130903719, 2130903720, 2130903722, 2130903723,
        2130903724, 2130903725, 2130903726, 2130903727, 2130903728, 2130903729, 2130903817, 2130903822,
        2130903827, 2130903831
    };
    attrSet68 = new int[] {
        16842927, 16842948, 16843046, 16843047, 16843048, 2130903437, 2130903442, 2130903823, 2130903985
    };
    attrSet69 = new int[] {
        16842931, 16842996, 16842997, 16843137
    };
    attrSet70 = new int[] {
        2130903617, 2130903621
    };
    attrSet71 = new int[] {
        16843436, 16843437
    };
    attrSet72 = new int[] {
        2130903149, 2130903150, 2130903151, 2130903152, 2130903156
    };
    attrSet73 = new int[] {
        2130903766, 2130903767, 2130903768, 2130903769, 2130903770, 2130903771
    };
    attrSet74 = new int[] {
        16843296, 16843916, 2130903461, 2130903993, 2130903994, 2130903995, 2130903996
    };
    // attrSet75 has 22 entries: nine, then eight, then five. The five values in the last row sit
    // at positions 17 to 21, from 2130903969 to 2130904178.
    attrSet75 = new int[] {
        16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130903156, 2130903157, 2130903395,
        2130903469, 2130903605, 2130903607, 2130903608, 2130903609, 2130903611, 2130903612, 2130903952,
        2130903969, 2130903977, 2130904032, 2130904033, 2130904178
    };
    attrSet76 = new int[] {
        16842766, 2130903243, 2130903967, 2130903999
    };
    attrSet77 = new int[] {
        16843277, 2130903156, 2130903421, 2130903422, 2130903423, 2130903424, 2130903885, 2130903941,
        2130904237, 2130904238, 2130904239
    };
    attrSet78 = new int[] {
        16843191, 16843192, 16843193, 16843194, 2130903632, 2130903644, 2130903645, 2130903652,
        2130903653, 2130903658
    };
    attrSet79 = new int[] {
        16843237, 2130903231, 2130903245, 2130903247, 2130903248, 2130903249, 2130903250, 2130903952,
        2130903969, 2130903977, 2130904023, 2130904032, 2130904033
    };
    // attrSet80 has eleven entries. Position 5 holds 2130903226, which is the first value in
    // attrSet83.
    attrSet80 = new int[] {
        16843015, 2130903216, 2130903218, 2130903220, 2130903221, 2130903226, 2130903237, 2130903252,
        2130903486, 2130903493, 2130904214
    };
    attrSet81 = new int[] {
        2130904024, 2130904025
    };
    attrSet82 = new int[] {
        2130903438, 2130903440, 2130903441, 2130903443, 2130903669
    };
    attrSet83 = new int[] {
        2130903226, 2130904214
    };
    attrSet84 = new int[] {
        2130903969, 2130903977
    };
    attrSet85 = new int[] {
        2130904141, 2130904142, 2130904143, 2130904144, 2130904196, 2130904197, 2130904198
    };
    attrSet86 = new int[] {
        16843958, 16844159, 2130903740
    };
    attrSet87 = new int[] {
        16842804, 16844159, 2130903740
    };
    attrSet88 = new int[] {
        2130903156, 2130903280, 2130903661
    };
    // attrSet89 has five values, reached by attrSet89Index0 to attrSet89Index4.
    attrSet89 = new int[] {
        2130903759, 2130903761, 2130903879, 2130904041, 2130904164
    };
    attrSet90 = new int[] {
        16842766, 16842960, 16843156, 16843230, 16843231, 16843232
    };
    attrSet91 = new int[] {
        16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
        16843235, 16843236, 16843237, 16843375, 2130903053, 2130903073, 2130903075, 2130903088, 2130903371,
        2130903611, 2130903612, 2130903887, 2130903983, 2130904186
    };
    attrSet92 = new int[] {
        16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130903933, 2130904034
    };
    attrSet93 = new int[] {
        2130903832, 2130903833, 2130903834, 2130903835, 2130903836, 2130903837
    };
    attrSet94 = new int[] {
        2130903092, 2130903448, 2130903869, 2130903871, 2130903914, 2130904204
    };
    attrSet95 = new int[] {
        2130903890, 2130903893
    };
    attrSet96 = new int[] {
        2130903132, 2130903408, 2130903671, 2130903838, 2130903870, 2130903987
    };
    attrSet97 = new int[] {
        2130903425, 2130903672
    };
    attrSet98 = new int[] {
        2130904083, 2130904084, 2130904085
    };
    attrSet99 = new int[] {
        16843093, 16843097, 16843173, 2130903762, 2130903969
    };
    // attrSet100 has 16 entries in two rows of eight. attrSet100Index15 reaches 2130903824.
    attrSet100 = new int[] {
        2130903076, 2130903156, 2130903469, 2130903630, 2130903631, 2130903636, 2130903637, 2130903641,
        2130903642, 2130903643, 2130903655, 2130903656, 2130903657, 2130903658, 2130903666, 2130903824
    };
    attrSet101 = new int[] {
        2130903585, 2130903639, 2130903826, 2130903898, 2130903903, 2130903905, 2130903969, 2130903977
    };
    attrSet102 = new int[] {
        16842931, 16842964, 16842973, 16843039, 2130903194, 2130903440, 2130903441, 2130903459,
        2130903469, 2130903585, 2130903631, 2130903633, 2130903635, 2130903636, 2130903637, 2130903638,
        2130903643, 2130903644, 2130903645, 2130903646, 2130903647, 2130903648, 2130903649, 2130903650,
        2130903654, 2130903656, 2130903658, 2130903659, 2130903824, 2130903969, 2130903977, 2130904035,
        2130904036, 2130904037, 2130904038, 2130904187
    };
    attrSet103 = new int[] {
        2130903277, 2130904082
    };
    attrSet104 = new int[] {
        2130903445, 2130903446, 2130903447, 2130903739, 2130903813, 2130903821, 2130903875, 2130903883,
        2130903894, 2130904188, 2130904189, 2130904190
    };
    attrSet105 = new int[] {
        16843126, 16843465, 2130903895
    };
    attrSet106 = new int[] {
        2130904020
    };
    attrSet107 = new int[] {
        16842972, 16843551, 2130903710, 2130903870, 2130904219
    };
    attrSet108 = new int[] {
        2130903794
    };
    attrSet109 = new int[] {
        2130903829, 2130904215
    };
    attrSet110 = new int[] {
        2130903897, 2130903904
    };
    attrSet111 = new int[] {
        16842948, 16842987, 16842993, 2130903524, 2130903525, 2130903526, 2130903527, 2130903528,
        2130903673, 2130903951, 2130904005, 2130904011
    };
    attrSet112 = new int[] {
        2130903625
    };
    attrSet113 = new int[] {
        2130903186
    };
    // attrSet114 has 13 entries, and attrSet114Index0 to attrSet114Index12 cover all of them. The
    // last is 2130904162.
    attrSet114 = new int[] {
        16842804, 16843087, 16843088, 2130903156, 2130903426, 2130903428, 2130903469, 2130903577,
        2130903593, 2130903879, 2130904032, 2130904033, 2130904162
    };
    // attrSet115 has 29 entries: nine, then eight, eight and four. Slot 24 is 2130903962, and slot
    // 27 is 2130904213.
    attrSet115 = new int[] {
        16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130903090, 2130903091,
        2130903139, 2130903146, 2130903156, 2130903282, 2130903363, 2130903427, 2130903582, 2130903585,
        2130903593, 2130903613, 2130903670, 2130903937, 2130903938, 2130903960, 2130903961, 2130903962,
        2130904039, 2130904048, 2130904213, 2130904220
    };
    attrSet116 = new int[] {
        2130903390, 2130903391, 2130903392, 2130903393, 2130903394, 2130903396, 2130903397, 2130903398,
        2130903399, 2130903400
    };
    attrSet117 = new int[] {
        2130903378, 2130903379, 2130903380, 2130903381, 2130903382, 2130903383, 2130903384, 2130903969,
        2130903977, 2130904032, 2130904033
    };
    // attrSet118 has eight entries. Slots 2 to 6 run from 16843840 to 2130903969, matching
    // attrSet118Index2 to attrSet118Index6.
    attrSet118 = new int[] {
        16843039, 16843040, 16843840, 2130903156, 2130903181, 2130903389, 2130903969, 2130903977
    };
    attrSet119 = new int[] {
        16842766, 16842788, 16843078, 16843486, 16843487, 2130903583, 2130903584, 2130903664, 2130903665,
        2130903830, 2130904139, 2130904140, 2130904145, 2130904146, 2130904147, 2130904151, 2130904152,
        2130904153, 2130904157, 2130904158, 2130904159, 2130904192, 2130904193, 2130904194, 2130904199
    };
    attrSet120 = new int[] {
        2130904002, 2130904003, 2130904004
    };
    // attrSet121 has ten entries, all named by attrSet121Index0 to attrSet121Index9.
    attrSet121 = new int[] {
        16843039, 2130903074, 2130903093, 2130903153, 2130903156, 2130903157, 2130903469, 2130903814,
        2130903969, 2130903977
    };
    attrSet122 = new int[] {
        16842930, 16843126, 16843131, 16843362, 2130903928
    };
    attrSet123 = new int[] {
        16842960, 2130903369
    };
    attrSet124 = new int[] {
        16843036, 16843156, 16843157, 16843158, 16843532, 16843533
    };
    attrSet125 = new int[] {
        16843161
    };
    attrSet126 = new int[] {
        2130903429
    };
    attrSet127 = new int[] {
        16843044, 16843045, 16843074, 2130903988, 2130904009, 2130904049, 2130904050, 2130904052,
        2130904148, 2130904149, 2130904150, 2130904191, 2130904201, 2130904202
    };
    attrSet128 = new int[] {
        2130904214
    };
    attrSet129 = new int[] {
        16842754, 16842994, 16843087
    };
    // attrSet130 has 27 entries: eight, eight, eight and three. attrSet130Index26 reaches
    // 2130904081.
    attrSet130 = new int[] {
        2130904053, 2130904054, 2130904055, 2130904056, 2130904057, 2130904058, 2130904059, 2130904060,
        2130904061, 2130904062, 2130904063, 2130904064, 2130904065, 2130904066, 2130904067, 2130904068,
        2130904069, 2130904070, 2130904071, 2130904072, 2130904073, 2130904074, 2130904076, 2130904077,
        2130904079, 2130904080, 2130904081
    };
    // attrSet131 has 16 entries: nine, then seven. Slot 14 is 2130904086, reached by
    // attrSet131Index14.
    attrSet131 = new int[] {
        16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
        16843108, 16843692, 16844165, 2130903565, 2130903574, 2130904086, 2130904135
    };
    // attrSet132 holds one value, 2130904130, reached by attrSet132Index0.
    attrSet132 = new int[] {
        2130904130
    };
    // attrSet133 has 74 entries: nine, then eight in each of eight rows, then one. Slot 64 is
    // 2130904013 and slot 73 is 2130904047. Those match attrSet133Index64 and attrSet133Index73.
    attrSet133 = new int[] {
        16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130903199, 2130903200,
        2130903201, 2130903202, 2130903203, 2130903204, 2130903205, 2130903206, 2130903207, 2130903208,
        2130903209, 2130903401, 2130903402, 2130903403, 2130903404, 2130903405, 2130903406, 2130903409,
        2130903410, 2130903475, 2130903476, 2130903477, 2130903478, 2130903479, 2130903480, 2130903481,
        2130903482, 2130903487, 2130903488, 2130903489, 2130903490, 2130903491, 2130903492, 2130903494,
        2130903495, 2130903498, 2130903587, 2130903588, 2130903589, 2130903590, 2130903596, 2130903597,
        2130903598, 2130903599, 2130903909, 2130903910, 2130903911, 2130903912, 2130903913, 2130903922,
        2130903923, 2130903924, 2130903930, 2130903931, 2130903932, 2130903969, 2130903977, 2130904013,
        2130904014, 2130904015, 2130904016, 2130904017, 2130904018, 2130904019, 2130904045, 2130904046,
        2130904047
    };
    // attrSet134 has three entries, all named by attrSet134Index0 to attrSet134Index2.
    attrSet134 = new int[] {
        16842804, 2130903483, 2130903484
    };
    attrSet135 = new int[] {
        16842927, 16843072, 2130903217, 2130903290, 2130903291, 2130903372, 2130903373, 2130903374,
        2130903375, 2130903376, 2130903377, 2130903758, 2130903760, 2130903815, 2130903824, 2130903877,
        2130903878, 2130903928, 2130904040, 2130904042, 2130904043, 2130904163, 2130904167, 2130904168,
        2130904169, 2130904170, 2130904171, 2130904172, 2130904174, 2130904175
    };
    attrSet136 = new int[] {
        16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130903156
    };
    attrSet137 = new int[] {
        16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560,
        16843770, 16843840
    };
    attrSet138 = new int[] {
        16842960, 2130903145, 2130903366, 2130903367, 2130903464, 2130903672, 2130903867, 2130903914,
        2130904012, 2130904203, 2130904205
    };
    attrSet139 = new int[] {
        2130903369, 2130903946, 2130903947, 2130903948, 2130903949
    };
    attrSet140 = new int[] {
        16842752, 16842970, 2130903899, 2130903902, 2130904137
    };
    attrSet141 = new int[] {
        16842964, 2130903156, 2130903157
    };
    attrSet142 = new int[] {
        16842948
    };
    // attrSet143 is the last array built. Once this assignment runs, class initialization is
    // complete and every field has its value.
    attrSet143 = new int[] {
        16842960, 16842994, 16842995
    };
  }

  /**
   * The private constructor stops other classes from creating instances. Together with the final
   * class, this leaves the static fields as the only way to use it.
   */
  private ResourceIds() {
  }
}
