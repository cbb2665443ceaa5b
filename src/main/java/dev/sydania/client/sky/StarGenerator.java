/*
 * Builds a seeded star catalog from 32000 candidate points spread over the unit sphere on a
 * golden-angle spiral, each nudged within its own cell and given random selection and class
 * scores. generate keeps the lowest-scoring candidates, ranks them by class score into MAJOR,
 * BRIGHT and MEDIUM stars, then fills the FAINT and MICRO stars from the leftover candidates with
 * a score that favours the galactic plane. Each star's size, brightness, tint, twinkle and halo
 * come from a generator seeded by the seed and the candidate's index, so they do not depend on
 * which other candidates were chosen.
 */
package dev.sydania.client.sky;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.SplittableRandom;

/**
 * Generates an approximately uniform sky distribution with mild non-clustering,
 * where the weaker star classes favour the galactic plane.
 */
public final class StarGenerator {
  /**
   * Successive candidates rotate by this angle, about 2.4 radians, so points never line up in rows
   * along the spiral.
   */
  private static final double GOLDEN_ANGLE = Math.PI * (3.0 - Math.sqrt(5.0));
  private static final double TAU = Math.PI * 2.0;
  /**
   * Fixed pool size, which is also the largest star count generate accepts.
   */
  private static final int CANDIDATE_COUNT = 32000;
  private static final float MIN_TWINKLE_SPEED = 0.38F;
  private static final float MAX_TWINKLE_SPEED = 1.25F;

  private StarGenerator() {}

  /**
   * Class counts come from cumulative fractions; for starCount 1000 the ends are 10, 50, 180 and
   * 450, giving 10 MAJOR, 40 BRIGHT, 130 MEDIUM, 270 FAINT and 550 MICRO stars.
   */
  static StarCatalog generate(int starCount, long seed) {
    if (starCount <= 0 || starCount > CANDIDATE_COUNT) {
      throw new IllegalArgumentException(
          "Star count must be in (0, " + CANDIDATE_COUNT + "]"
      );
    }

    List<Candidate> candidates = createCandidates(seed);
    // Lower scores are picked first; since each score is an exponential draw divided by the
    // density weight, regions with a higher weight tend to win more often.
    candidates.sort(Comparator.comparingDouble(Candidate::selectionScore));
    // Copied so that sorting by class score leaves the candidates list in its selection order,
    // which the weak-pool loop below relies on.
    List<Candidate> baseSelection = new ArrayList<>(candidates.subList(0, starCount));
    baseSelection.sort(Comparator.comparingDouble(Candidate::classScore).reversed());

    // Rounding can leave a class empty: for starCount 10 the ends are 0, 1, 2 and 5, so there are
    // no MAJOR stars and one BRIGHT star.
    int majorEnd = percentageEnd(starCount, 0.01);
    int brightEnd = percentageEnd(starCount, 0.05);
    int mediumEnd = percentageEnd(starCount, 0.18);
    int faintEnd = percentageEnd(starCount, 0.45);

    List<Star> stars = new ArrayList<>(starCount);
    // Indexed by candidate index, which equals the candidate's position in creation order, so
    // strong stars are left out of the weak pool.
    boolean[] strongCandidate = new boolean[CANDIDATE_COUNT];

    for (int i = 0; i < mediumEnd; i++) {
      Candidate candidate = baseSelection.get(i);
      strongCandidate[candidate.index()] = true;
      StarClass starClass;

      if (i < majorEnd) {
        starClass = StarClass.MAJOR;
      } else if (i < brightEnd) {
        starClass = StarClass.BRIGHT;
      } else {
        starClass = StarClass.MEDIUM;
      }

      stars.add(createStar(candidate, starClass, seed));
    }

    // The pool holds every non-strong candidate, not only the tail of the base selection, so the
    // galactic weighting can bring in candidates that lost the first ranking.
    List<Candidate> weakPool = new ArrayList<>(CANDIDATE_COUNT - mediumEnd);
    for (Candidate candidate : candidates) {
      if (!strongCandidate[candidate.index()]) {
        weakPool.add(candidate);
      }
    }
    weakPool.sort(Comparator.comparingDouble(StarGenerator::weakSelectionScore));
    // The pool has 32000 minus mediumEnd entries, and starCount is at most 32000, so this range
    // always fits.
    List<Candidate> selectedWeak = new ArrayList<>(weakPool.subList(0, starCount - mediumEnd));
    selectedWeak.sort(Comparator.comparingDouble(Candidate::classScore).reversed());

    // selectedWeak is ordered by descending class score, so its first faintCount entries become
    // FAINT and the rest become MICRO.
    int faintCount = faintEnd - mediumEnd;
    for (int i = 0; i < selectedWeak.size(); i++) {
      stars.add(createStar(
          selectedWeak.get(i),
          i < faintCount ? StarClass.FAINT : StarClass.MICRO,
          seed
      ));
    }
    return new StarCatalog(stars);
  }

  private static int percentageEnd(int count, double fraction) {
    return (int) Math.round(count * fraction);
  }

  private static List<Candidate> createCandidates(long seed) {
    List<Candidate> candidates = new ArrayList<>(CANDIDATE_COUNT);
    // Side length of the equal share of sphere area per candidate, about 0.0198 for 32000 points.
    double meanSpacing = Math.sqrt((4.0 * Math.PI) / CANDIDATE_COUNT);

    for (int i = 0; i < CANDIDATE_COUNT; i++) {
      // Each index gets its own generator, so a candidate's draws do not depend on how many draws
      // earlier candidates made.
      SplittableRandom random = new SplittableRandom(mix64(
          seed + i * 0x9e3779b97f4a7c15L
      ));
      // Equal steps in y give equal-area bands on the sphere; i = 0 gives y = 1 - 1/32000.
      double y = 1.0 - 2.0 * (i + 0.5) / CANDIDATE_COUNT;
      double radial = Math.sqrt(Math.max(0.0, 1.0 - y * y));
      double angle = GOLDEN_ANGLE * i;
      double x = Math.cos(angle) * radial;
      double z = Math.sin(angle) * radial;

      // Near the poles the Y axis is almost parallel to the point, which would make the cross
      // product nearly zero, so the X axis is used there instead.
      double referenceX = Math.abs(y) > 0.92 ? 1.0 : 0.0;
      double referenceY = Math.abs(y) > 0.92 ? 0.0 : 1.0;
      // Tangent is reference × position and, after normalising, bitangent is position × tangent,
      // giving two axes that span the plane touching the sphere at the point.
      double tangentX = referenceY * z;
      double tangentY = -referenceX * z;
      double tangentZ = referenceX * y - referenceY * x;
      double tangentLength = Math.sqrt(
          tangentX * tangentX + tangentY * tangentY + tangentZ * tangentZ
      );
      tangentX /= tangentLength;
      tangentY /= tangentLength;
      tangentZ /= tangentLength;
      double bitangentX = y * tangentZ - z * tangentY;
      double bitangentY = z * tangentX - x * tangentZ;
      double bitangentZ = x * tangentY - y * tangentX;

      double jitterAngle = random.nextDouble(TAU);
      // Keep the jitter smaller than a golden-spiral cell.
      double jitterRadius = meanSpacing * 0.42 * Math.sqrt(random.nextDouble());
      // Taking the square root of the uniform draw gives even density over the disc rather than
      // crowding near its centre.
      double jitterU = Math.cos(jitterAngle) * jitterRadius;
      double jitterV = Math.sin(jitterAngle) * jitterRadius;
      x += tangentX * jitterU + bitangentX * jitterV;
      y += tangentY * jitterU + bitangentY * jitterV;
      z += tangentZ * jitterU + bitangentZ * jitterV;

      // The tangent offset lifts the point slightly off the sphere, so it is scaled back to unit
      // length.
      double length = Math.sqrt(x * x + y * y + z * z);
      x /= length;
      y /= length;
      z /= length;
      double densityWeight = densityWeight(x, y, z);
      // The lower bound keeps log away from zero, which caps the score at about 27.6 divided by
      // the weight.
      double selectionScore = -Math.log(Math.max(1.0e-12, random.nextDouble())) /
          densityWeight;
      // accentField lies between 0 and 1, so it adds up to 0.075 to a uniform draw, slightly
      // favouring the bright classes in accented regions.
      double classScore = random.nextDouble() + accentField(x, y, z) * 0.075;
      double galacticFactor = GalacticPlane.densityFactor(x, y, z);

      candidates.add(new Candidate(
          i,
          (float) x,
          (float) y,
          (float) z,
          selectionScore,
          classScore,
          galacticFactor
      ));
    }
    return candidates;
  }

  private static double weakSelectionScore(Candidate candidate) {
    // Candidates with a higher galactic factor get smaller scores and so are more likely to be
    // chosen as weak stars.
    return candidate.selectionScore() / (1.0 + MilkyWayTuning.GALACTIC_STAR_DENSITY_BOOST * candidate.galacticFactor());
  }

  private static double densityWeight(double x, double y, double z) {
    // Three fixed waves give a weight between about 0.885 and 1.115, a mild large-scale variation
    // in density.
    double waveA = Math.sin(2.15 * x + 1.37 * y - 1.71 * z + 0.83);
    double waveB = Math.sin(-1.22 * x + 2.91 * y + 2.33 * z - 1.64);
    double waveC = Math.cos(3.41 * x - 1.88 * y + 0.91 * z + 2.27);
    return clamp(1.0 + waveA * 0.055 + waveB * 0.035 + waveC * 0.025, 0.86, 1.14);
  }

  private static double accentField(double x, double y, double z) {
    double broad = Math.sin(3.1 * x - 2.2 * y + 1.4 * z + 0.4);
    double crossed = Math.cos(-1.6 * x + 2.8 * y + 3.0 * z - 1.2);
    return 0.5 + 0.25 * broad + 0.25 * broad * crossed;
  }

  private static Star createStar(Candidate candidate, StarClass starClass, long seed) {
    // A different constant and XOR combine here than in createCandidates, so star attributes draw
    // from a stream separate from the candidate's position and scores.
    SplittableRandom random = new SplittableRandom(mix64(
        seed ^ candidate.index() * 0xd1b54a32d192ed03L
    ));

    float brightness;
    float coreSize;

    switch (starClass) {
      case MICRO -> {
        brightness = biased(random, 0.12F, 0.25F, 2.35);
        coreSize = biased(random, 0.075F, 0.118F, 2.2);
      }
      case FAINT -> {
        brightness = biased(random, 0.23F, 0.45F, 2.05);
        coreSize = biased(random, 0.090F, 0.142F, 1.95);
      }
      case MEDIUM -> {
        brightness = biased(random, 0.40F, 0.70F, 1.9);
        coreSize = biased(random, 0.085F, 0.145F, 1.85);
      }
      case BRIGHT -> {
        brightness = biased(random, 0.65F, 0.95F, 1.65);
        coreSize = biased(random, 0.125F, 0.205F, 1.7);
      }
      case MAJOR -> {
        brightness = biased(random, 0.90F, 1.00F, 1.4);
        coreSize = biased(random, 0.190F, 0.285F, 1.6);
      }
      default -> throw new IllegalStateException("Unhandled star class " + starClass);
    }

    // Tint, twinkle, speed, halo and the two phase angles are all drawn from one stream in this
    // order, so reordering them changes every later value for the same seed.
    Tint tint = createTint(random, starClass);
    float twinkleStrength = createTwinkleStrength(random, starClass);
    float twinkleSpeed = biased(random, MIN_TWINKLE_SPEED, MAX_TWINKLE_SPEED, 1.5);

    float haloScale = 0.0F;
    float haloOpacity = 0.0F;
    if (starClass == StarClass.BRIGHT) {
      haloScale = biased(random, 2.50F, 3.45F, 1.80);
      haloOpacity = biased(random, 0.014F, 0.028F, 2.0);
    } else if (starClass == StarClass.MAJOR) {
      haloScale = biased(random, 2.80F, 3.85F, 1.65);
      haloOpacity = biased(random, 0.025F, 0.048F, 1.8);
    }

    return new Star(
        candidate.x(),
        candidate.y(),
        candidate.z(),
        coreSize,
        brightness,
        tint.red(),
        tint.green(),
        tint.blue(),
        (float) random.nextDouble(TAU),
        starClass,
        (float) random.nextDouble(TAU),
        twinkleSpeed,
        twinkleStrength,
        tint.chromaticTwinkleStrength(),
        haloScale,
        haloOpacity
    );
  }

  private static Tint createTint(SplittableRandom random, StarClass starClass) {
    // The roll splits tints into roughly 70% near-white, 15% blue-white, 12% warm, and a final 3%
    // shared evenly between reddish and bluish.
    double roll = random.nextDouble();
    float red;
    float green;
    float blue;
    float chromaticStrength;

    if (roll < 0.70) {
      red = 1.0F;
      green = 0.985F;
      blue = 0.955F;
      chromaticStrength = 0.0F;
    } else if (roll < 0.85) {
      red = 0.875F;
      green = 0.925F;
      blue = 1.0F;
      chromaticStrength = 0.10F + random.nextFloat() * 0.08F;
    } else if (roll < 0.97) {
      red = 1.0F;
      green = 0.945F;
      blue = 0.865F;
      chromaticStrength = 0.10F + random.nextFloat() * 0.09F;
    } else if (random.nextBoolean()) {
      red = 1.0F;
      green = 0.790F;
      blue = 0.720F;
      chromaticStrength = 0.24F + random.nextFloat() * 0.12F;
    } else {
      red = 0.800F;
      green = 0.885F;
      blue = 1.0F;
      chromaticStrength = 0.22F + random.nextFloat() * 0.12F;
    }

    // whiteMix pulls each channel toward 1; red 0.875 with whiteMix 0.2 becomes 0.875 + 0.125 ×
    // 0.2 = 0.9.
    float whiteMix = roll < 0.97 ? 0.14F + random.nextFloat() * 0.24F :
        0.08F + random.nextFloat() * 0.14F;
    float variation = (random.nextFloat() - 0.5F) * 0.018F;
    // Scales colour twinkle by class, so MICRO stars keep 18% and MAJOR stars get 112%.
    float classMultiplier = switch (starClass) {
      case MICRO -> 0.18F;
      case FAINT -> 0.38F;
      case MEDIUM -> 0.78F;
      case BRIGHT -> 1.00F;
      case MAJOR -> 1.12F;
    };

    return new Tint(
        clamp(red + (1.0F - red) * whiteMix + variation, 0.0F, 1.0F),
        clamp(green + (1.0F - green) * whiteMix + variation, 0.0F, 1.0F),
        clamp(blue + (1.0F - blue) * whiteMix + variation, 0.0F, 1.0F),
        chromaticStrength * classMultiplier
    );
  }

  private static float createTwinkleStrength(SplittableRandom random, StarClass starClass) {
    return switch (starClass) {
      // Most MICRO stars and many FAINT stars do not twinkle at all, while BRIGHT and MAJOR stars
      // always get a nonzero strength.
      case MICRO -> random.nextDouble() < 0.94 ? 0.0F :
          biased(random, 0.001F, 0.004F, 2.0);
      case FAINT -> random.nextDouble() < 0.62 ? 0.0F :
          biased(random, 0.003F, 0.010F, 2.0);
      case MEDIUM -> random.nextDouble() < 0.20 ? 0.0F :
          biased(random, 0.010F, 0.020F, 1.7);
      case BRIGHT -> biased(random, 0.020F, 0.040F, 1.5);
      case MAJOR -> biased(random, 0.030F, 0.058F, 1.5);
    };
  }

  private static float biased(SplittableRandom random, float minimum, float maximum,
                              double exponent) {
    // Exponents above 1 push results toward the minimum; a draw of 0.5 with exponent 2 lands a
    // quarter of the way up the range.
    return minimum + (maximum - minimum) * (float) Math.pow(random.nextDouble(), exponent);
  }

  /**
   * Exposes the twinkle speed range that createStar draws from.
   */
  public static float minTwinkleSpeed() {
    return MIN_TWINKLE_SPEED;
  }

  public static float maxTwinkleSpeed() {
    return MAX_TWINKLE_SPEED;
  }

  private static float clamp(float value, float minimum, float maximum) {
    return Math.max(minimum, Math.min(maximum, value));
  }

  private static double clamp(double value, double minimum, double maximum) {
    return Math.max(minimum, Math.min(maximum, value));
  }

  /**
   * Scrambles the combined seed so that neighbouring indices give unrelated generator seeds.
   */
  private static long mix64(long value) {
    value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
    value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
    return value ^ (value >>> 31);
  }

  /**
   * index is the candidate's creation position and also its slot in generate's strongCandidate
   * array.
   */
  private record Candidate(
      int index,
      float x,
      float y,
      float z,
      double selectionScore,
      double classScore,
      double galacticFactor
  ) {}

  private record Tint(float red, float green, float blue, float chromaticTwinkleStrength) {}
}
