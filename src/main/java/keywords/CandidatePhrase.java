/*
 * Collects every token span where one phrase occurs in the current document or section, and ranks
 * the phrase by a TF-IDF score that the extractor computes from the phrase, its occurrence count
 * and the phrase total it was given.
 */
package keywords;

import java.util.ArrayList;
import java.util.List;

/**
 * One phrase of the current document or section with all its occurrences, given as indices into
 * the sorted tokens. Sorting puts the highest TF-IDF score first.
 */
public class CandidatePhrase implements Comparable {
  private KeyPhraseExtractor extractor;
  private String phrase;
  private int numberOfPhrasesInCurrentDocument;
  /**
   * startIndices and endIndices are parallel lists, so the entries at the same position in each
   * form one occurrence.
   */
  private List startIndices = new ArrayList();
  private List endIndices = new ArrayList();

  public CandidatePhrase(KeyPhraseExtractor extractor, String phrase, int startIndex,
                         int endIndex, int numberOfPhrasesInCurrentDocument) {
    this.extractor = extractor;
    this.phrase = phrase;
    this.numberOfPhrasesInCurrentDocument = numberOfPhrasesInCurrentDocument;
    // Records the first occurrence, so every candidate has a count of at least one.
    addNewOccurence(startIndex, endIndex);
  } // Constructor

  public void addNewOccurence(int startIndex, int endIndex) {
    startIndices.add(new Integer(startIndex));
    endIndices.add(new Integer(endIndex));
  } // addNewOccurence()

  public int numberOfOccurences() { return startIndices.size(); }

  public double tfidfScore() {
    // The score is not cached, so each call and each comparison made while sorting asks the
    // extractor again.
    return extractor.tfidfScore(phrase, numberOfOccurences(), numberOfPhrasesInCurrentDocument);
  } // tfidfScore()

  public List startIndices() { return startIndices; }
  public List endIndices() { return endIndices; }

  /**
   * Higher scores come first.
   */
  public int compareTo(Object other) {
    // The arguments are swapped relative to the usual order. For example, scores 0.5 and 0.2 sort
    // as 0.5 first.
    return Double.compare(((CandidatePhrase)other).tfidfScore(), tfidfScore());
  } // compareTo(other)
} // class CandidatePhrase
