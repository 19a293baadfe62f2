/**
 * Constant tables of identifiers and paired values, with no logic. Several tables end with
 * 0xffffffff, a marker placed after the last real entry; the others have no marker and are read by
 * position. As interface fields, all are implicitly public, static and final. final fixes only the
 * array reference, so writing into an element changes it for every reader.
 */
public interface LookupTables {

  /**
   * Six entries, read by position.
   */
  static final int featureSounds[] = { 0x0003, 0x0000, 0x0008, 0x0006, 0x0002, 0x0005 };

  /**
   * Eleven entries, the same count as the rows of soundTable.
   */
  static final int packIds[] = { 
    0x0227604b, 0x02370055, 0x023c405f,
    0x01de5069, 0x024bd073, 0x023ff07d,
    0x026ac087, 0x02634091, 0x02952010,
    0x0078609b, 0x028910ba
  };
  /**
   * Pairs of two values. The last row starts with 0xffffffff and ends the table.
   */
  static final int splashScreens[][] = {
    { 0x0072a01a, 0x00ffffff }, { 0x0150b021, 0x00ffffff }, { 0x01082020, 0x00000000 },
    { 0x0584d01f, 0x00000000 }, { 0xffffffff, 0x00000000 }
  };

  /**
   * Each help list ends with 0xffffffff; before that marker the three lists hold four, six and
   * three entries.
   */
  static final int helpPagesA[] = { 0x00011010, 0x00012010, 0x00013010, 0x00014010, 0xffffffff };
  static final int helpPagesB[] = { 0x00018010, 0x00019010, 0x0001a010, 0x0001b010, 0x0001c010, 0x0001d010, 0xffffffff };
  static final int helpPagesC[] = { 0x00015010, 0x00016010, 0x00017010, 0xffffffff };
  /**
   * Eleven pairs with no end marker. The second values range from 0 to 9.
   */
  static final int soundTable[][] = {
    { 0x000030ba, 0x00000000 }, { 0x000090ba, 0x00000005 }, { 0x000020ba, 0x00000000 }, { 0x000000ba, 0x00000007 },
    { 0x000070ba, 0x00000009 }, { 0x0000b0ba, 0x00000005 }, { 0x000080ba, 0x00000005 }, { 0x0000c0ba, 0x00000000 },
    { 0x000060ba, 0x00000005 }, { 0x000010ba, 0x00000009 }, { 0x000040ba, 0x00000009 }
  };

  /**
   * Four entries each, the same length as difficultyNameIds.
   */
  static final int wallpaperIds[] = { 0x0369a01d, 0x0286d01b, 0x0314101c, 0x03a2401e };
  static final int backColors[] = { 0x00155b4f, 0x001a160e, 0x0075553c, 0x00292829 };

  /**
   * Four consecutive ids, 40 to 43.
   */
  static final int difficultyNameIds[] = { 40, 41, 42, 43 };
  /**
   * Eight ids: the odd values 97 to 103 first, then the even values 98 to 104.
   */
  static final int padIds[] = { 97, 99, 101, 103, 98, 100, 102, 104 };

  /**
   * 80 entries in eight runs of ten. This is the same length as levelResourceIds, so one index can
   * address both.
   */
  static final int levelNameIds[] = { 46, 71, 51, 75, 79, 88, 92, 105, 107, 109, 47, 72, 52, 76, 80, 89, 93, 106, 108, 110, 48, 73, 53, 77, 81, 90, 94, 118, 120, 122, 49, 74, 54, 78, 82, 91, 95, 119, 121, 123, 124, 125, 126, 127, 128, 129, 130, 131, 132, 133, 139, 140, 141, 142, 143, 144, 145, 146, 147, 148, 166, 167, 168, 169, 170, 171, 172, 173, 174, 175, 190, 191, 192, 193, 194, 195, 196, 197, 198, 199 };
  /**
   * Within each run of ten, entries rise by 4096 (75, 4171, 8267 and so on). Each run starts 10
   * above the one before (75, 85, 95 up to 145).
   */
  static final int levelResourceIds[] = { 75, 4171, 8267, 12363, 16459, 20555, 24651, 28747, 32843, 36939, 85, 4181, 8277, 12373, 16469, 20565, 24661, 28757, 32853, 36949, 95, 4191, 8287, 12383, 16479, 20575, 24671, 28767, 32863, 36959, 105, 4201, 8297, 12393, 16489, 20585, 24681, 28777, 32873, 36969, 115, 4211, 8307, 12403, 16499, 20595, 24691, 28787, 32883, 36979, 125, 4221, 8317, 12413, 16509, 20605, 24701, 28797, 32893, 36989, 135, 4231, 8327, 12423, 16519, 20615, 24711, 28807, 32903, 36999, 145, 4241, 8337, 12433, 16529, 20625, 24721, 28817, 32913, 37009 };

  /**
   * Holds only the end marker, so it is a list with no entries.
   */
  static final int noneIds[] = { 0xffffffff };
  /**
   * Ten rows of five, where 0xffffffff fills unused slots, then a one-entry row of the marker that
   * ends the table. Only the tenth row has entries past its first slot.
   */
  static final int piecePalettes[][] = {
    { 0x00100022, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff },
    { 0x0010b023, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff },
    { 0x00102024, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff },
    { 0x00118025, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff },
    { 0x000fb026, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff },
    { 0x000fb027, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff },
    { 0x00107028, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff },
    { 0x0011e029, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff },
    { 0x001ce02a, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff },
    { 0x001b600d, 0xffffffff, 0x0001c09b, 0x0001d09b, 0xffffffff },
    { 0xffffffff }
  };

  /**
   * Thirty rows of three with no end marker. The middle value repeats across many rows and is
   * 0xffffffff in two of them. The first values run 0x95 to 0xa5, then a set from 0xcd to 0xe7
   * that is out of order.
   */
  static final int achievementTable[][] = {
    { 0x00000095, 0x0011e029, 0x00000000 }, { 0x00000096, 0x00752008, 0x00000009 },
    { 0x00000097, 0x000dc129, 0x00000000 }, { 0x00000098, 0x000dc129, 0x00000000 },
    { 0x00000099, 0x000c512c, 0x00000000 }, { 0x0000009a, 0xffffffff, 0x00000000 },
    { 0x0000009b, 0x00752008, 0x0000000d }, { 0x0000009c, 0x00752008, 0x00000004 },
    { 0x0000009d, 0x00752008, 0x00000005 }, { 0x0000009e, 0x00752008, 0x00000006 },
    { 0x0000009f, 0x002fd02e, 0x00000000 }, { 0x000000a0, 0x0010a02f, 0x00000000 },
    { 0x000000a1, 0x0017802c, 0x00000000 }, { 0x000000a2, 0x00102034, 0x00000000 },
    { 0x000000a3, 0x00102034, 0x00000000 }, { 0x000000a4, 0x0011c00c, 0x00000000 },
    { 0x000000a5, 0xffffffff, 0x00000000 }, { 0x000000cd, 0x00752008, 0x0000000b },
    { 0x000000dc, 0x00752008, 0x00000002 }, { 0x000000dd, 0x00752008, 0x00000003 },
    { 0x000000de, 0x00752008, 0x00000010 }, { 0x000000df, 0x00752008, 0x00000007 },
    { 0x000000e2, 0x00752008, 0x0000000e }, { 0x000000e3, 0x00752008, 0x00000008 },
    { 0x000000e4, 0x00752008, 0x0000000c }, { 0x000000e7, 0x00752008, 0x0000000f },
    { 0x000000e1, 0x00752008, 0x00000001 }, { 0x000000e0, 0x00752008, 0x00000000 },
    { 0x000000e5, 0x00752008, 0x00000009 }, { 0x000000e6, 0x00752008, 0x0000000a }
  };
  /**
   * 18 entries, the same length as bonusNameIds. Here 0xffffffff marks positions with no value,
   * not the end, since entries follow it.
   */
  static final int bonusAchievementIds[] = { 0x0000001b, 0xffffffff, 0x00000012, 0xffffffff, 0x00000007, 0x00000008, 0x00000009, 0xffffffff, 0x00000017, 0x0000001c, 0x0000001d, 0x00000011, 0xffffffff, 0x00000006, 0x00000016, 0x00000019, 0xffffffff, 0xffffffff };
  /**
   * The last two entries are 0xffffffff.
   */
  static final int bonusNameIds[] = { 0x0000003d, 0x00000044, 0x00000037, 0x00000038, 0x0000003a, 0x00000039, 0x0000003b, 0x0000003c, 0x00000041, 0x00000043, 0x00000045, 0x00000042, 0x00000040, 0x0000003f, 0x0000003e, 0x00000046, 0xffffffff, 0xffffffff };
}
