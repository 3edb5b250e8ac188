/*
 * Each test builds documents with Token and TopicalSegment annotations and runs the extractor
 * through a one-stage pipeline, in either training or extraction mode. It then reads back the
 * KeyPhrase annotations and the KeyPhraseN features. setUpGate must run before any resource is
 * created, because it starts GATE, registers the plugin and writes the prohibited-words file that
 * every resource shares. A resource keeps its counts across runs, so several training runs add up
 * to one model that later extraction runs use.
 */
package keywords;

import static org.junit.Assert.*;

import gate.Annotation;
import gate.Corpus;
import gate.Document;
import gate.Factory;
import gate.FeatureMap;
import gate.Gate;
import gate.Utils;
import gate.creole.ExecutionException;
import gate.creole.Plugin;
import gate.creole.SerialAnalyserController;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the Key Phrase Extractor the way GATE users do: registered from its creole.xml, created by
 * the Factory and run in a pipeline over documents with Token and TopicalSegment annotations.
 */
public class KeyPhraseExtractorTest {
  static URL prohibitedWords;
  /**
   * "city" occurs in all three texts, "flood" in one, and "river" in none.
   */
  static String[] trainingTexts = {"the budget of the city was cut", "the mayor spoke of the city",
                                   "the flood hit the city"};
  /**
   * This text has 14 tokens: "the" four times, "river" three times, "flood" twice, and "river
   * flood" twice.
   */
  static String extractionText = "the river flood hit the city and the river flood rose by the river";

  @BeforeClass
  public static void setUpGate() throws Exception {
    // Sandbox mode has to be set before init.
    Gate.runInSandbox(true);
    Gate.init();
    // Reads the creole.xml in the compiled classes, so keywords.KeyPhraseExtractor can be created
    // by name.
    Gate.getCreoleRegister().registerPlugin(
        new Plugin.Directory(new File("target/classes").toURI().toURL()));
    // One word per line: "the" and "of".
    prohibitedWords = write("prohibited.txt", "the\nof\n");
  } // setUpGate()

  static URL write(String name, String content) throws Exception {
    // The name becomes the file's suffix, so the temp file keeps an ending such as .csv or .xml.
    File file = File.createTempFile("kpe", name);
    file.deleteOnExit();
    Files.write(file.toPath(), content.getBytes("UTF-8"));
    return file.toURI().toURL();
  } // write(name, content)

  static KeyPhraseExtractor extractor(URL model) throws Exception {
    FeatureMap params = Factory.newFeatureMap();
    params.put("wordsProhibitedAtStartOfPhrase", prohibitedWords);
    params.put("wordsProhibitedAtEndOfPhrase", prohibitedWords);
    // With null there is no model URL, and such resources are trained before they are used.
    params.put("urlOfModel", model);
    return (KeyPhraseExtractor)Factory.createResource("keywords.KeyPhraseExtractor", params);
  } // extractor(model)

  /** One document, each argument a TopicalSegment of space-separated Tokens. */
  static Document document(String... sections) throws Exception {
    // The sections are joined by single spaces, which is what the offset arithmetic below assumes.
    Document doc = Factory.newDocument(String.join(" ", sections));
    long offset = 0;
    for(String section : sections) {
      Utils.addAnn(doc.getAnnotations(), offset, offset + section.length(), "TopicalSegment",
                   Factory.newFeatureMap());
      for(String word : section.split(" ")) {
        Utils.addAnn(doc.getAnnotations(), offset, offset + word.length(), "Token",
                     Utils.featureMap("string", word, "root", word.toLowerCase()));
        // The +1 steps over the space after every word, including the space that joins two
        // sections. For example, with "the city" and "a town", "a" starts at 9.
        offset += word.length() + 1;
      } // Looping through words
    } // Looping through sections
    return doc;
  } // document(sections)

  static void run(KeyPhraseExtractor pr, boolean training, Document... docs) throws Exception {
    pr.setTrainingMode(training);
    SerialAnalyserController pipeline = (SerialAnalyserController)
        Factory.createResource("gate.creole.SerialAnalyserController");
    pipeline.add(pr);
    Corpus corpus = Factory.newCorpus("corpus");
    for(Document doc : docs) corpus.add(doc);
    pipeline.setCorpus(corpus);
    pipeline.execute();
  } // run(pr, training, docs)

  static KeyPhraseExtractor trainedOnWholeDocuments() throws Exception {
    KeyPhraseExtractor pr = extractor(null);
    pr.setInputSectionAnnotation("");
    // One run per text, so each text counts as its own training document, three in all.
    for(String text : trainingTexts) run(pr, true, document(text));
    return pr;
  } // trainedOnWholeDocuments()

  /** The KeyPhraseN features of the document, then each KeyPhrase annotation's text and score. */
  static List keyPhrases(Document doc) {
    List result = new ArrayList();
    // The loop stops at the first missing index, so the KeyPhraseN numbering must run without gaps
    // from 1.
    for(int i = 1; doc.getFeatures().get("KeyPhrase" + i) != null; i++) {
      result.add(doc.getFeatures().get("KeyPhrase" + i));
    } // Looping through KeyPhraseN features
    for(Annotation kp : Utils.inDocumentOrder(doc.getAnnotations().get("KeyPhrase"))) {
      // TFIDFScore is stored as a String. Each entry is the covered text, then "=", then the
      // score.
      result.add(Utils.stringFor(doc, kp) + "=" + kp.getFeatures().get("TFIDFScore"));
    } // Looping through KeyPhrase annotations
    return result;
  } // keyPhrases(doc)

  static double score(Document doc, String text) {
    for(Annotation kp : doc.getAnnotations().get("KeyPhrase")) {
      if(Utils.stringFor(doc, kp).equals(text)) {
        return Double.parseDouble((String)kp.getFeatures().get("TFIDFScore"));
      }
    } // Looping through KeyPhrase annotations
    throw new AssertionError("No KeyPhrase over " + text);
  } // score(doc, text)

  @Test
  public void extractsKeyPhrasesFromWholeDocuments() throws Exception {
    KeyPhraseExtractor pr = trainedOnWholeDocuments();
    Document doc = document(extractionText);
    run(pr, false, doc);
    List kps = keyPhrases(doc);
    // river: 3 times and never seen in training; river flood: twice, unseen; flood: twice, in one
    // training document. "the" repeats but is prohibited at both ends.
    assertEquals("river ", kps.get(0));
    assertEquals("river flood ", kps.get(1));
    assertEquals("flood ", kps.get(2));
    // 3 features plus 7 annotations: river 3, river flood 2 and flood 2. Words that occur once,
    // such as hit or city, get none.
    assertEquals(10, kps.size());
    List riverFlood = new ArrayList();
    for(Annotation kp : doc.getAnnotations().get("KeyPhrase")) {
      assertFalse(Utils.stringFor(doc, kp).startsWith("the"));
      assertFalse(Utils.stringFor(doc, kp).endsWith("the"));
      if(Utils.stringFor(doc, kp).equals("river flood")) riverFlood.add(kp);
    } // Looping through KeyPhrase annotations
    assertEquals(2, riverFlood.size());
    FeatureMap features = ((Annotation)riverFlood.get(0)).getFeatures();
    assertEquals("2", features.get("NumberOfOccurences"));
    // log(3) because "river flood" was in none of the three training documents, times its 2
    // occurrences. The denominator counts every span of 1 to 4 tokens in the 14-token text, 14 - n
    // + 1 for each length n.
    assertEquals(Math.log(3) * 2 / (14 + 13 + 12 + 11),
                 Double.parseDouble((String)features.get("TFIDFScore")), 1e-9);
  } // extractsKeyPhrasesFromWholeDocuments()

  @Test
  public void eachSectionCountsAsADocumentAndGetsItsOwnKeyPhrases() throws Exception {
    KeyPhraseExtractor pr = extractor(null);
    // Only single words are allowed, so a section's phrase total equals its token count.
    pr.setMinimumLengthOfKeyPhrase(1);
    pr.setMaximumLengthOfKeyPhrase(1);
    // One document with three sections gives three training documents.
    run(pr, true, document("the city", "a town", "the village"));
    Document doc = document("river river flood", "rain snow rain");
    run(pr, false, doc);
    List sections = Utils.inDocumentOrder(doc.getAnnotations().get("TopicalSegment"));
    FeatureMap first = ((Annotation)sections.get(0)).getFeatures();
    FeatureMap second = ((Annotation)sections.get(1)).getFeatures();
    // "river" occurs twice in this section. "flood" occurs once and gets no second key phrase.
    assertEquals("river ", first.get("KeyPhrase1"));
    assertNull(first.get("KeyPhrase2"));
    assertEquals("rain ", second.get("KeyPhrase1"));
    assertNull(second.get("KeyPhrase2"));
    // Three sections were trained on, so an unseen word's IDF is log(3)
    assertEquals(Math.log(3) * 2 / 3, score(doc, "rain"), 1e-9);
  } // eachSectionCountsAsADocumentAndGetsItsOwnKeyPhrases()

  static void assertRefused(KeyPhraseExtractor pr, boolean training, int min, int max)
      throws Exception {
    pr.setMinimumLengthOfKeyPhrase(min);
    pr.setMaximumLengthOfKeyPhrase(max);
    try {
      // The run is expected to throw an ExecutionException, whatever the text is.
      run(pr, training, document("a budget for the budget"));
      // Reached only when the run returned without an error.
      fail("Lengths " + min + " to " + max + " were accepted");
    } catch(ExecutionException expected) {
    }
  } // assertRefused(pr, training, min, max)

  @Test
  public void refusesLengthsThatDoNotFit() throws Exception {
    KeyPhraseExtractor pr = trainedOnWholeDocuments();
    assertRefused(pr, true, 1, 3); // other lengths than the data was collected for
    assertRefused(pr, false, 1, 5); // outside the model's range
    // A fresh resource must also refuse a minimum above the maximum, and a minimum of zero.
    assertRefused(extractor(null), true, 3, 2);
    assertRefused(extractor(null), true, 0, 2);
  } // refusesLengthsThatDoNotFit()

  static File save(KeyPhraseExtractor pr) throws Exception {
    File file = File.createTempFile("kpe", ".xml");
    file.deleteOnExit();
    pr.save(new FileWriter(file));
    return file;
  } // save(pr)

  @Test
  public void savedModelExtractsTheSameKeyPhrasesWhenGivenAsUrlOfModel() throws Exception {
    KeyPhraseExtractor trained = trainedOnWholeDocuments();
    Document doc = document(extractionText);
    run(trained, false, doc);
    // A new resource that reads the file the trained one wrote.
    KeyPhraseExtractor loaded = extractor(save(trained).toURI().toURL());
    loaded.setInputSectionAnnotation("");
    Document again = document(extractionText);
    run(loaded, false, again);
    // The scores are compared as strings, so the loaded model must give exactly the same numbers.
    assertEquals(keyPhrases(doc), keyPhrases(again));
  } // savedModelExtractsTheSameKeyPhrasesWhenGivenAsUrlOfModel()

  @Test
  public void trimsModelsByWholeFrequencyTiers() throws Exception {
    KeyPhraseExtractor pr = trainedOnWholeDocuments();
    Document doc = document(extractionText);
    run(pr, false, doc);
    pr.setMaximumNumberOfPhrasesInModel(2);
    String saved = new String(Files.readAllBytes(save(pr).toPath()), "UTF-8");
    // Counts occurrences of "<entry>": split returns one more piece than there are separators, as
    // long as the text does not end with one.
    assertTrue(saved.split("<entry>").length - 1 <= 2);
    // Only what is written was trimmed: the resource extracts as before
    pr.setMaximumNumberOfPhrasesInModel(50000);
    Document again = document(extractionText);
    run(pr, false, again);
    assertEquals(keyPhrases(doc), keyPhrases(again));

    pr = extractor(null);
    pr.setInputSectionAnnotation("");
    pr.setMinimumLengthOfKeyPhrase(1);
    pr.setMaximumLengthOfKeyPhrase(1);
    // A stored-phrase limit of 3 is exceeded when the fourth distinct word arrives.
    pr.setMaximumNumberOfPhrasesToStoreWhileTraining(3);
    pr.setMaximumNumberOfPhrasesInModel(3);
    // The fourth phrase, delta, trims every phrase seen in one document: gamma and delta both go
    run(pr, true, document("alpha beta"), document("alpha gamma"), document("alpha beta delta"));
    saved = new String(Files.readAllBytes(save(pr).toPath()), "UTF-8");
    // "alpha" was seen in three documents and "beta" in two, so both stay.
    assertTrue(saved.contains("<string>alpha </string>"));
    assertTrue(saved.contains("<string>beta </string>"));
    assertFalse(saved.contains("gamma"));
    assertFalse(saved.contains("delta"));
  } // trimsModelsByWholeFrequencyTiers()

  @Test
  public void csvModelCountsAreUsed() throws Exception {
    // The CSV model gives budget a count of 3000, and zebra has no line.
    KeyPhraseExtractor pr = extractor(write("model.csv", "budget, 3000\n"));
    pr.setInputSectionAnnotation("");
    pr.setMinimumLengthOfKeyPhrase(1);
    pr.setMaximumLengthOfKeyPhrase(1);
    Document doc = document("budget zebra budget zebra");
    run(pr, false, doc);
    // Both words occur twice in the same document, so only the model counts differ. The test
    // expects budget's large count to lower its score.
    assertTrue(score(doc, "budget") < score(doc, "zebra"));
  } // csvModelCountsAreUsed()

  @Test
  public void modelOfAnyOtherTypeIsRefused() throws Exception {
    try {
      // The exception comes from createResource, so the model is read when the resource is
      // created, and a linked list is refused by XStream's type check.
      extractor(write("model.xml", "<linked-list/>"));
      fail("A linked list was loaded as a model");
    } catch(com.thoughtworks.xstream.security.ForbiddenClassException expected) {
    }
  } // modelOfAnyOtherTypeIsRefused()
} // class KeyPhraseExtractorTest
