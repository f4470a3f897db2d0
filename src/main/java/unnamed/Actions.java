package unnamed;

/**
 * The hero's animation actions, by state (rows) and variant (columns). The hero's animations
 * (one for each weapon) share this numbering; 9 and 35-47 are named in Hero's code itself.
 */
public interface Actions {
    int[][] actionTable = {
        {0, 1, 2},                              // 0 idle, idle again, look up
        {3, 4, 5},                              // 1 walk
        {6, 7, 8},                              // 2 run: start, run, slide
        {35, 36, 37, 48},                       // 3 melee and shot
        {10},                                   // 4 death
        {11},                                   // 5 hurt
        {12, 13, 14, 15, 16, 16, 16, 16, 16, 17, 18, 19}, // 6 in the air: rise, fall, drop, hurt, fall off, throw
        {},
        {},
        {9, 20, 21, 22, 23, 24, 25, 26, 27},    // 9 crouch: idle, stand up, down, crawl, hurt, fire, roll
        {28, 29},                               // 10 land
        {30, 31},                               // 11 float
        {32},                                   // 12 rest
        {33},                                   // 13 kick
        {34},                                   // 14 ledge hang
        {51, 52},                               // 15 climb up
        {53, 54, 55, 56},                       // 16 wall slide
        {},
        {57, 58, 59, 60},                       // 18 hang bar
        {61, 62, 63},                           // 19 push
        {64, 65, 66},                           // 20 lift
        {67, 68, 68, 69},                       // 21 door
        {70},                                   // 22 get up
        {71},                                   // 23 hatch
        {72, 73, 74, 74, 74, 75, 76, 77, 78},   // 24 ladder
        {79, 80, 81, 82},                       // 25 hook hang
        {83, 84, 85, 86, 87},                   // 26 rope
        {},
        {88},                                   // 28 grenade throw
        {89}                                    // 29 weapon change
    };
}
