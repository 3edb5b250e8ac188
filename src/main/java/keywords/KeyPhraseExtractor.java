package keywords;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import gate.Annotation;
import gate.AnnotationSet;
import gate.FeatureMap;
import gate.Resource;
import gate.creole.AbstractLanguageAnalyser;
import gate.creole.ExecutionException;
import gate.creole.ResourceInstantiationException;
import gate.gui.ActionsPublisher;
import gate.gui.MainFrame;
import gate.util.Err;
import gate.util.SimpleFeatureMapImpl;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import sins.richnews.util.AnnotationHelper;

/**
 * A GATE processing resource with two modes. In training it counts how many documents or sections
 * contain each phrase of the allowed lengths. Otherwise it scores phrases by TF-IDF against those
 * counts and writes the best ones as annotations.
 */
public class KeyPhraseExtractor extends AbstractLanguageAnalyser implements ActionsPublisher {
  private static final boolean DEBUG = false;

  protected List actionsList;
  private int numberOfDocumentsInCollection;

  private Map phrase2IDFMap;

  public KeyPhraseExtractor() {
    actionsList = new ArrayList();
    actionsList.add(new LoadModelAction(this));
    actionsList.add(new SaveModelAction(this));
    // Adds a separator after the Load/Save actions above
    actionsList.add(null);
  } // No-arg constructor
  
  // This section is to handle Actions, i.e. interactions from the 
  // Processing Resources in the GATE GUI
  
  public List getActions() {
    return actionsList;
  } // getActions()
  
  protected static class LoadModelAction extends AbstractAction {
    final KeyPhraseExtractor extractor;
    
    public LoadModelAction(KeyPhraseExtractor extractor) {
      super("Load model");
      this.extractor = extractor;
      putValue(SHORT_DESCRIPTION, "Loads training data from a file");
    } // Constructor
  
    /**
     * Loading runs on a separate low-priority thread so the event thread stays free. The GUI is
     * locked meanwhile and unlocked in finally, whatever the outcome.
     */
    public void actionPerformed(ActionEvent evt) {
      Runnable runnable = new Runnable() {

        public void run() {
          // Get file to load from
          JFileChooser fileChooser = MainFrame.getFileChooser();
          fileChooser.setFileFilter(fileChooser.getAcceptAllFileFilter());
          fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
          fileChooser.setMultiSelectionEnabled(false);
          int openDialogResult = fileChooser.showOpenDialog(null);
          if(openDialogResult == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            try {
              MainFrame.lockGUI("Loading model...");
              // The format is chosen by the name's ending only: any name ending in "csv" is read
              // as phrase and count pairs, anything else as XML.
              if(file.getName().endsWith("csv")) {
                extractor.loadCSVModel(new FileReader(file));
              }
              else {
                extractor.load(new FileReader(file));
              }
            } catch(IOException ioe) {
              JOptionPane.showMessageDialog(null, "Error!\n" + 
                                            ioe.toString(),
                                            "Gate", JOptionPane.ERROR_MESSAGE);
              ioe.printStackTrace(Err.getPrintWriter());	
            } catch(NumberFormatException ex) {
              JOptionPane.showMessageDialog(null, "Error!\n" + 
                                            ex.toString(),
                                            "Gate", JOptionPane.ERROR_MESSAGE);
              ex.printStackTrace(Err.getPrintWriter());	
            } finally {
              MainFrame.unlockGUI();
            } // try read in training data
          } // If a file is selected
        } // run()
      }; // Runnable
      Thread thread = new Thread(runnable, "ModelLoader");
      thread.setPriority(Thread.MIN_PRIORITY);
      thread.start();
    } // actionPerformed(evt)
  } // Class LoadModelAction

  protected static class SaveModelAction extends AbstractAction {
    final KeyPhraseExtractor extractor;
    
    public SaveModelAction(KeyPhraseExtractor extractor) {
      super("Save model");
      this.extractor = extractor;
      putValue(SHORT_DESCRIPTION, "Saves the training data to a file");
    } // Constructor
  
    public void actionPerformed(ActionEvent evt) {
      Runnable runnable = new Runnable() {

        public void run() {
          // Get filename to save to
          JFileChooser fileChooser = MainFrame.getFileChooser();
          fileChooser.setFileFilter(fileChooser.getAcceptAllFileFilter());
          fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
          fileChooser.setMultiSelectionEnabled(false);
          int saveDialogResult = fileChooser.showSaveDialog(null);
          if(saveDialogResult == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            try {
              MainFrame.lockGUI("Saving model...");
              // FileWriter replaces any existing content of the chosen file.
              FileWriter fileWriter = new FileWriter(file);
              extractor.save(fileWriter);
            } catch(IOException ioe) {
              JOptionPane.showMessageDialog(null, "Error!\n" + 
                                            ioe.toString(),
                                            "Gate", JOptionPane.ERROR_MESSAGE);
              ioe.printStackTrace(Err.getPrintWriter());  
            } catch(Exception ex) {
              System.out.println("Some sort of unexpected exception has been caught");
              System.out.println(ex.getClass().getName());
              ex.printStackTrace();
            } catch(Throwable ex) {
              System.out.println("Some sort of unexpected throwable that's not an exception has been caught");
              System.out.println(ex.getClass().getName());
              ex.printStackTrace();
            } finally {
              MainFrame.unlockGUI();
            } // try write out training data
          } // If a file is selected
        } // run()
      }; // Runnable
      Thread thread = new Thread(runnable, "ModelSaver(serialisation)");
      thread.setPriority(Thread.MIN_PRIORITY);
      thread.start();
    } // actionPerformed(evt)
  } // Class SaveModelAction

  /**
   * Fields are reset before parsing, so a parse failure leaves an empty model rather than the
   * previous one.
   */
  public void load(InputStreamReader fileReader) throws IOException {
    phrase2IDFMap = new HashMap();
    dataCollectedForPhrasesOfAtLeastThisLength = 0;
    dataCollectedForPhrasesUpToThisLength = 0;
    numberOfDocumentsInCollection = 0;
    XStream xstream = new XStream();
    // NONE clears all permissions first. After that only null, primitives and the types save
    // writes are allowed: the list and map, which XStream writes under its aliases for List and
    // Map, and Integer and String. Any other type in the XML is rejected on load.
    xstream.addPermission(NoTypePermission.NONE);
    xstream.addPermission(NullPermission.NULL);
    xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
    xstream.allowTypes(new Class[] {ArrayList.class, HashMap.class, List.class, Map.class,
                                    Integer.class, String.class});
    try {
      ArrayList loadedData = (ArrayList)xstream.fromXML(fileReader);
      dataCollectedForPhrasesOfAtLeastThisLength = ((Integer)loadedData.get(0)).intValue();
      dataCollectedForPhrasesUpToThisLength = ((Integer)loadedData.get(1)).intValue();
      numberOfDocumentsInCollection = ((Integer)loadedData.get(2)).intValue();
      phrase2IDFMap = (HashMap)loadedData.get(3);
    } finally {
      fileReader.close();
    }
  } // load(fileReader)
  
  /**
   * Each line gives a phrase and then a count, split on tabs, quotes, commas and line breaks.
   * Further tokens are ignored, a line without a count is skipped, and a repeated phrase replaces
   * the earlier count. Each phrase is stored with a space after it, the key form getPhrase builds.
   * The file holds no lengths or document count, so fixed values are set here.
   */
  public void loadCSVModel(InputStreamReader fileReader) throws IOException {    
    phrase2IDFMap = new HashMap();
    dataCollectedForPhrasesOfAtLeastThisLength = 1;
    dataCollectedForPhrasesUpToThisLength = 1;
    numberOfDocumentsInCollection = 3497;
    LineNumberReader lineReader = new LineNumberReader(fileReader); 
    String line;
    try {
      while((line = lineReader.readLine()) != null) {
        StringTokenizer strTok = new StringTokenizer(line, "\t\n\r\f'\",");
        String phrase = "";
        Integer count = null;
        while(strTok.hasMoreTokens()) {  
          String token = strTok.nextToken().trim();
          if(phrase.equals("")) { // First token is phrase
              phrase = token;
          }
          else if(count == null) { // Second is count
              count = new Integer(token);
          }
        } // Tokenizing a line
        if(count != null) phrase2IDFMap.put(phrase + " ", count);
      } // All lines in file     
    } finally {
      lineReader.close();
    }
  }
  
  /**
   * The list is written as minimum length, maximum length, document count, phrase map; load reads
   * the elements back by these positions.
   */
  public void save(FileWriter fileWriter) throws IOException {
    // Keep a copy so the map on the PR isn't corrupted if trimming or 
    // saving fails
    Map copyOfPhrase2IDFMap = (HashMap)((HashMap)phrase2IDFMap).clone();
    try {
      trimMapIfGreaterThanFinalModelSize();
      XStream xstream = new XStream();
      ArrayList dataToSave = new ArrayList(4);
      dataToSave.add(new Integer(dataCollectedForPhrasesOfAtLeastThisLength));
      dataToSave.add(new Integer(dataCollectedForPhrasesUpToThisLength));
      dataToSave.add(new Integer(numberOfDocumentsInCollection));
      dataToSave.add(phrase2IDFMap);
      xstream.toXML(dataToSave, fileWriter);
    } finally {
      // This runs on success too, so the trim applies only to what is written. Training can then
      // continue on the full map.
      phrase2IDFMap = copyOfPhrase2IDFMap;
      fileWriter.close();
    }
  } // save(fileWriter)

  /**
   * Any model loaded here replaces the empty map and zero count set just above. The stop-word
   * lists are read after the model, on every init.
   */
  public Resource init() throws ResourceInstantiationException {
    numberOfDocumentsInCollection = 0;
    phrase2IDFMap = new HashMap();
    if(urlOfModel != null) {
      try {
        // As in the GUI action, a path ending in "csv" selects the CSV reader; anything else is
        // read as XML.
        if(urlOfModel.getPath().endsWith("csv")) {
          loadCSVModel(new InputStreamReader(urlOfModel.openStream()));
        }
        else {
          load(new InputStreamReader(urlOfModel.openStream()));
        }
      } catch(IOException ex) {
        throw new ResourceInstantiationException(ex);
      }
    } // if URL of model has been set
    wordsProhibitedAtStartOfPhraseSet = new HashSet();
    populateStopWordsSet(wordsProhibitedAtStartOfPhrase, 
                         wordsProhibitedAtStartOfPhraseSet);
    wordsProhibitedAtEndOfPhraseSet = new HashSet();
    populateStopWordsSet(wordsProhibitedAtEndOfPhrase, 
                         wordsProhibitedAtEndOfPhraseSet);
    return this;
  } // init()
  
  public void execute() throws ExecutionException {
    if(trainingMode) {
      fireStatusChanged("Collecting training data from " +
                        document.getName() + "...");
      collectTrainingData();
    }
    else {
      fireStatusChanged("Extracting key phrases from " +
                        document.getName() + "...");
      extractPhrases();
    }
  } // execute()
  
  // Either extract key phrases and write them to the output AS or
  // collect training data, depending upon the trainingMode setting.
  
  private void collectTrainingData() throws ExecutionException {
    // Check parameters have not already been set and are not being 
    // re-set to different values.
    if(phrase2IDFMap.size() == 0) {
      // The first data collected fixes the length range. Later documents must use the same range
      // until the map is emptied by init or replaced by a load.
      dataCollectedForPhrasesOfAtLeastThisLength = 
        minimumLengthOfKeyPhrase;
      dataCollectedForPhrasesUpToThisLength = 
        maximumLengthOfKeyPhrase;
    }
    else if((dataCollectedForPhrasesOfAtLeastThisLength != minimumLengthOfKeyPhrase) ||
            (dataCollectedForPhrasesUpToThisLength != maximumLengthOfKeyPhrase)) {
      throw new ExecutionException("Data has already been collected for phrases " +
                                   "with lengths between " +
                                   dataCollectedForPhrasesOfAtLeastThisLength +
                                   " and " + dataCollectedForPhrasesUpToThisLength +
                                   " word annotations." + 
                                   " Training cannot continue with different settings " +
                                   "for these parameters" +
                                   " unless the processing resource is re-initialised, " +
                                   "and training begun again, or" +
                                   " a new model is loaded.");
    } // if no data collected yet, or the phrase lengths have changed
    if(minimumLengthOfKeyPhrase > maximumLengthOfKeyPhrase) {
      throw new ExecutionException("The minimum phrase length is set to a value " +
                                            "higher than the" +
                                            " maximum. This doesn't make sense.");
    }
    if(minimumLengthOfKeyPhrase < 1) {
      throw new ExecutionException("The minimum phrase length is set to a value " +
                                            "less than one. This isn't allowed" +
                                            " as it doesn't make sense.");
    }
    
    AnnotationSet inputAS = document.getAnnotations(inputASName);
    AnnotationSet inputASTokens = inputAS.get(wordAnnotation);
    AnnotationSet inputSectionAnnotations = getInputSections(inputAS);
    List sortedTokens = null;
    // With no section type, the whole document counts as one document. Otherwise each section
    // annotation counts as one, and a document with no sections found adds nothing.
    if(inputSectionAnnotation == null) {
      numberOfDocumentsInCollection++;
      if(inputASTokens != null) {
        sortedTokens = AnnotationHelper.sortAnnotationsByStartOffset(inputASTokens);
        updatePhraseCountsForAllPhraseLengths(sortedTokens);
      } // If tokens annotations exist
    }
    else if(inputSectionAnnotations != null) {
      Iterator inputSectionIterator = inputSectionAnnotations.iterator();
      while(inputSectionIterator.hasNext()) {
        // Need to increase the number of documents in collection for 
        // each topical segment annotation
        numberOfDocumentsInCollection++;
        Annotation currentInputSegment = 
            (Annotation)inputSectionIterator.next();
        if(inputASTokens != null) {
          AnnotationSet tokensInCurrentSegment = 
              inputASTokens.get(currentInputSegment.getStartNode().getOffset(),
                                currentInputSegment.getEndNode().getOffset());
          sortedTokens = AnnotationHelper.sortAnnotationsByStartOffset(tokensInCurrentSegment);
          updatePhraseCountsForAllPhraseLengths(sortedTokens);
        } // If tokens annotations exist in this segment
      } // Looping through input segments
    } // If input segments exist
  } // collectTrainingData()
  
  /**
   * The loop stops at the number of tokens, so a section shorter than the minimum length adds no
   * phrases.
   */
  private void updatePhraseCountsForAllPhraseLengths(List sortedTokens) {
    for(int currentPhraseLength = minimumLengthOfKeyPhrase;
    currentPhraseLength <= maximumLengthOfKeyPhrase &&
    currentPhraseLength <= sortedTokens.size();
    currentPhraseLength++) {
      updatePhraseCounts(currentPhraseLength, sortedTokens);
    } // Looping through phrases from min to max length    
  }
  
  private AnnotationSet getInputSections(AnnotationSet inputAS) {
    if(inputSectionAnnotation == null) return null;
    return inputAS.get(inputSectionAnnotation);
  }
  
  /**
   * The per-call set makes this a document frequency: a phrase repeated within one document or
   * section adds one, not one per occurrence.
   */
  private void updatePhraseCounts(int currentPhraseLength, List sortedTokens) {
    Set phrasesAlreadySeenInThisDocument = new HashSet();
    for(int phraseStartIndex = 0;
    phraseStartIndex <= (sortedTokens.size() - currentPhraseLength);
    phraseStartIndex++) {
      // if the first word of this phrase is one of the words prohibited, 
      // skip this possible phrase
      if(!setContainsWord(wordsProhibitedAtStartOfPhraseSet,  
                          (Annotation)sortedTokens.get(phraseStartIndex))) {
        // if the last word of this phrase is one of the words prohibited, 
        // skip this possible phrase
        if(!setContainsWord(wordsProhibitedAtEndOfPhraseSet,  
                            (Annotation)sortedTokens.get(
                              phraseStartIndex + currentPhraseLength - 1))) {
          String currentPhrase = 
              getPhrase(phraseStartIndex,
                        phraseStartIndex + currentPhraseLength - 1,
                        sortedTokens);
          // If this phrase has been seen in this document before don't 
          // update phrase counts
          if(phrasesAlreadySeenInThisDocument.add(currentPhrase)) {
            increaseDocumentFrequencyCount(currentPhrase);
          } // If the phrase hasn't been seen before in this document
        } // If the last word isn't prohibited
      } // If the first word isn't prohibited
    } // Looping through all possible phrases of this lengths
  } // updatePhraseCounts
  
  /**
   * Puts a space after every token's input word feature, so the key for the tokens "new" and
   * "york" is "new york " with a trailing space. Keys collected in training and looked up in
   * extraction both take this form.
   */
  private String getPhrase(int startIndex, int endIndex, List sortedTokens) {
    StringBuffer phrase = new StringBuffer();
    for(int currentTokenIndex = startIndex;
    currentTokenIndex <= endIndex;
    currentTokenIndex++) {
      phrase.append(((Annotation)sortedTokens.get(
      currentTokenIndex)).getFeatures().get(inputWordFeature));
      phrase.append(" ");
    } // Looping through tokens in current phrase
    return phrase.toString();
  }
  
  private void increaseDocumentFrequencyCount(String phrase) {
    Integer documentFrequencyInteger = (Integer)phrase2IDFMap.get(phrase);
    if(documentFrequencyInteger == null) {
      phrase2IDFMap.put(phrase, new Integer(1));
      // Trimming is triggered by the training limit but cuts down to the model limit. With the
      // defaults, a map that reaches 150001 phrases is trimmed to at most 50000.
      if(phrase2IDFMap.size() > maximumNumberOfPhrasesToStoreWhileTraining) {
        trimPhrase2IDFMap();
      } // If reached maximum possible limit to store while training
    }
    else {
      phrase2IDFMap.put(phrase, new Integer(documentFrequencyInteger.intValue()+1));
    } // If the phrase hasn't been seen before
  } // increaseDocumentFrequencyCount
  
  private void trimMapIfGreaterThanFinalModelSize() {
    if(phrase2IDFMap.size() > maximumNumberOfPhrasesInModel) {
      // Trim to create a map of the size the user specified
      trimPhrase2IDFMap();
    } // If there are more phrases than should be in the model
  }
  
  /**
   * Removes whole frequency tiers: every phrase seen in one document, then in two, and so on,
   * until the map is no larger than maximumNumberOfPhrasesInModel. Because a whole tier goes at
   * once, the result can end up well under the limit. Removal goes through the iterator so the key
   * set can be changed while it is walked.
   */
  private void trimPhrase2IDFMap() {
    System.out.println("Trimming map from size: " + phrase2IDFMap.size() +
                       " (" + numberOfDocumentsInCollection + 
                        " seen so far)");
    int trimPhrasesOfThisFrequency = 1;
    while(phrase2IDFMap.size() > maximumNumberOfPhrasesInModel) {
      System.out.println("Trimming phrases of frequency: " + trimPhrasesOfThisFrequency);
      Set allPhrases = phrase2IDFMap.keySet();
      Iterator phraseIterator = allPhrases.iterator();
      while(phraseIterator.hasNext()) {
        String currentPhrase = (String)phraseIterator.next();
        if(((Integer)phrase2IDFMap.get(currentPhrase)).intValue() ==
        trimPhrasesOfThisFrequency) {
          phraseIterator.remove();
        } // If the current phrase has this frequency
      } // Looping through the phrases in the map
      trimPhrasesOfThisFrequency++;
    } // While map size is still above the threshold   
    System.out.println("New size of map is: " + phrase2IDFMap.size());
  } // trimPhrase2IDFMap
  
  /**
   * Extraction works only for lengths inside the range the model was collected for; a model built
   * for 1 to 3 words cannot extract 4-word phrases.
   */
  private void extractPhrases() throws ExecutionException {
    // Check capable of extracting the user requested range of phrase lengths
    if((minimumLengthOfKeyPhrase < 
        dataCollectedForPhrasesOfAtLeastThisLength) ||
      (maximumLengthOfKeyPhrase > 
       dataCollectedForPhrasesUpToThisLength)) {
      throw new ExecutionException("The data stored in the PR was not collected for " +
                                   "phrases shorter than " + 
                                   dataCollectedForPhrasesOfAtLeastThisLength +
                                   " tokens, or longer than " +
                                   dataCollectedForPhrasesUpToThisLength +
                                   " tokens. " +
                                   "Adjust the settings, or retrain the PR before " +
                                   "trying again.");
    }
    // Unlike the trim in save, this one is permanent on the PR's map, so later training continues
    // from the trimmed map.
    trimMapIfGreaterThanFinalModelSize();
    AnnotationSet inputAS = document.getAnnotations(inputASName);
    AnnotationSet inputASTokens = inputAS.get(wordAnnotation);
    AnnotationSet inputSectionAnnotations = getInputSections(inputAS);
    List sortedTokens = null;
    if(inputSectionAnnotation == null) {
      if(inputASTokens != null) {
        sortedTokens = AnnotationHelper.sortAnnotationsByStartOffset(
            inputASTokens);
        extractAndAddKeyPhrases(sortedTokens, null, inputAS);
      } // If tokens annotations exist
    }
    else if(inputSectionAnnotations != null) {
      Iterator inputSectionIterator = inputSectionAnnotations.iterator();
      while(inputSectionIterator.hasNext()) {
        Annotation currentInputSegment = 
            (Annotation)inputSectionIterator.next();
        if(inputASTokens != null) {
          AnnotationSet tokensInCurrentSegment = 
              inputASTokens.get(currentInputSegment.getStartNode().getOffset(),
                                currentInputSegment.getEndNode().getOffset());
          sortedTokens = AnnotationHelper.sortAnnotationsByStartOffset(tokensInCurrentSegment);
          extractAndAddKeyPhrases(sortedTokens, currentInputSegment, inputAS);
        } // If tokens annotations exist in this segment
      } // Looping through input segments
    } // If input segments exist
  } // extractPhrases()
  
  private void extractAndAddKeyPhrases(List sortedTokens, Annotation inputSegment,
                                       AnnotationSet inputAnnotationSet) 
      throws ExecutionException{
    List candidatePhrases = new ArrayList();
    int numberOfPhrasesInCurrentDocument = 
      calculateNumberOfPhrasesInCurrentDocument(sortedTokens.size());
    for(int currentPhraseLength = minimumLengthOfKeyPhrase;
    currentPhraseLength <= maximumLengthOfKeyPhrase &&
    currentPhraseLength <= sortedTokens.size();
    currentPhraseLength++) {
      addCandidatePhrases(candidatePhrases, currentPhraseLength, 
                          sortedTokens, numberOfPhrasesInCurrentDocument);
    } // Looping through phrases from min to max length    
    
    // The ordering comes from CandidatePhrase's compareTo, and the first entries after sorting are
    // the ones kept.
    Collections.sort(candidatePhrases);    // Add top N phrases as KP annotations
    
    // Don't add more intermediate structures than needed...
    int numberOfPhrasesToAdd = maximumNumberOfKeyPhrasesToExtract;
    // Zero means no limit. A limit above the number of candidates is clamped so subList stays in
    // range.
    if((numberOfPhrasesToAdd == 0) ||
       (numberOfPhrasesToAdd > candidatePhrases.size())) {
      numberOfPhrasesToAdd = candidatePhrases.size();
    } // If all phrases are to be used
    addKeyPhrases(sortedTokens, candidatePhrases.subList(0, numberOfPhrasesToAdd),
                  inputSegment, inputAnnotationSet);
  } // extractAndAddKeyPhrases()
  
  /**
   * Each kept phrase is annotated at every occurrence. When marking is on, phrases are numbered
   * from 1 in sorted order. The segment, or the document when there are no sections, gets a
   * KeyPhraseN feature holding the phrase's commonest surface form.
   */
  private void addKeyPhrases(List sortedTokens, List phrasesToAdd, 
                             Annotation inputSegment, 
                             AnnotationSet inputAnnotationSet) 
    throws ExecutionException {
    int numberOfKeyPhrase = 1;
    AnnotationSet outputAnnotationSet = document.getAnnotations(outputASName);
    Iterator phraseIterator = phrasesToAdd.iterator();
    while(phraseIterator.hasNext()) {
      CandidatePhrase currentPhrase = (CandidatePhrase)phraseIterator.next(); 
      List startIndices = currentPhrase.startIndices();
      List endIndices = currentPhrase.endIndices();
      Map phraseSurfaceForm2FrequencyMap = new HashMap();
      for(int occurenceIndex = 0; occurenceIndex < startIndices.size();
           occurenceIndex++) {
        int startIndex = ((Integer)startIndices.get(occurenceIndex)).intValue();
        int endIndex = ((Integer)endIndices.get(occurenceIndex)).intValue();
        addKeyPhraseAnnotation(sortedTokens, startIndex, endIndex,
                               currentPhrase.tfidfScore(), currentPhrase.numberOfOccurences(),
                               inputAnnotationSet, outputAnnotationSet);
        if(markKeyPhrasesOnSegment) {
          updateFrequencyOfSurfaceForm(phraseSurfaceForm2FrequencyMap, 
                                       sortedTokens, startIndex, endIndex);
        } // If the frequency with which each surface form occurs is being recorded
      } // Looping through all occurences of the current key phrase
      if(markKeyPhrasesOnSegment) {
        markPhraseOnAnnotation(inputSegment, numberOfKeyPhrase,
                               mostFrequentForm(phraseSurfaceForm2FrequencyMap));
        numberOfKeyPhrase++;
      } // If key phrases are to be marked on the segment annotation
    } // Looping through the key phrases to add  
  } // addKeyPhrases
  
  /**
   * With no section type the annotation argument is null, and the document's features are used
   * instead.
   */
  private void markPhraseOnAnnotation(Annotation annotation, int numberOfPhrase, 
                                      String phrase) {
    FeatureMap features;
    // If the annotations are directly on the document, their features can be 
    // changed directly.
    if(inputSectionAnnotation == null) {
      features = document.getFeatures();
    } // If no input segments
    else {
      features = annotation.getFeatures();
    } // If there are input segments
    features.put("KeyPhrase" + numberOfPhrase, phrase);
    if(inputSectionAnnotation == null) {
      document.setFeatures(features);
    } // If no input segments
    else {
      annotation.setFeatures(features);
    } // If there are input segments
  } // markPhraseOnAnnotation
                               
  /**
   * On a tie, the first form in the map's iteration order wins. The value -1 remains only when the
   * map is empty.
   */
  private String mostFrequentForm(Map phraseSurfaceForm2FrequencyMap) 
    throws ExecutionException {
    int highestFrequencyFoundSoFar = -1;
    String phraseWithHighestFrequencyFoundSoFar = "";
    Iterator phraseIterator = phraseSurfaceForm2FrequencyMap.keySet().iterator();
    while(phraseIterator.hasNext()) {
      String currentPhrase = (String)phraseIterator.next();
      int currentPhraseFrequency = 
        ((Integer)phraseSurfaceForm2FrequencyMap.get(currentPhrase)).intValue();
      if(currentPhraseFrequency > highestFrequencyFoundSoFar) {
        phraseWithHighestFrequencyFoundSoFar = currentPhrase;
        highestFrequencyFoundSoFar = currentPhraseFrequency;
      } // If the current phrase has occurred more frequently
    } // Looping through map of phrase surface forms
    if(highestFrequencyFoundSoFar == -1) {
      throw new ExecutionException("No occurences of a phrase found. This can only occur as" +
                                   " the result of a bug.");
    }
    return phraseWithHighestFrequencyFoundSoFar;
  }
  
  /**
   * Surface forms use the output word feature with a space after each token. Occurrences that
   * share a key but differ in this feature are counted separately.
   */
  private void updateFrequencyOfSurfaceForm(Map phraseSurfaceForm2FrequencyMap, 
                                            List sortedTokens, int startTokenIndex, 
                                            int endTokenIndex) {
    String surfacePhrase = "";
    for(int indexInTokens = startTokenIndex;
    indexInTokens <= endTokenIndex; indexInTokens++) {
      surfacePhrase = surfacePhrase + 
      ((Annotation)sortedTokens.get(indexInTokens)).getFeatures().get(
      outputWordFeature)
      + " ";
    } // Looping through tokens of the current phrase in this occurence
    Integer frequencySoFar = 
      (Integer)phraseSurfaceForm2FrequencyMap.get(surfacePhrase);
    if(frequencySoFar == null) {
      phraseSurfaceForm2FrequencyMap.put(surfacePhrase, new Integer(1));
    } // If this phrase hasn't been stored yet
    else {
      phraseSurfaceForm2FrequencyMap.put(surfacePhrase, 
                                         new Integer(frequencySoFar.intValue() + 1));
    } // If this surface form has been previously encountered
  } // updateFrequencyOfSurfaceForm()
  
  /**
   * The annotation spans from the start of the first token to the end of the last. Score and count
   * are stored as strings, and transferred features are taken from the first token only.
   */
  private void addKeyPhraseAnnotation(List sortedTokens, int startIndex, int endIndex, 
                                      double tfidfScore, int numberOfOccurences,
                                      AnnotationSet inputAnnotationSet,
                                      AnnotationSet outputAnnotationSet) {
    Annotation startAnnotation = (Annotation)sortedTokens.get(startIndex);
    Annotation endAnnotation = (Annotation)sortedTokens.get(endIndex);
    FeatureMap annotationFeatures = new SimpleFeatureMapImpl();
    annotationFeatures.put("TFIDFScore", tfidfScore+"");
    annotationFeatures.put("NumberOfOccurences", numberOfOccurences+"");
    if(featuresToTransferList != null) {
      for(int i = 0; i < featuresToTransferList.size(); i++) {
        annotationFeatures.put(featuresToTransferList.get(i), 
                               startAnnotation.getFeatures().get(featuresToTransferList.get(i)));
      } // For all the features being transferred onto the KP annotation
    } // If there are features to transfer to the KP annotation
    outputAnnotationSet.add(startAnnotation.getStartNode(), 
                            endAnnotation.getEndNode(), 
                            keyPhraseAnnotation,
                            annotationFeatures);
  } // addKeyPhraseAnnotation
                         
  /**
   * Counts every window of each length from minimum to maximum, including ones the prohibited-word
   * lists later reject. For 10 tokens and lengths 1 to 4 this is 10 + 9 + 8 + 7 = 34.
   */
  private int calculateNumberOfPhrasesInCurrentDocument(int lengthOfDocument) {
    int numberOfPhrases = 0;
    for(int lengthOfPhrase = minimumLengthOfKeyPhrase;
    lengthOfPhrase <= maximumLengthOfKeyPhrase &&
    lengthOfPhrase <= lengthOfDocument;
    lengthOfPhrase++) {
      numberOfPhrases = numberOfPhrases + 
          (lengthOfDocument - lengthOfPhrase + 1);
    } // Looping through min to max number of word annotations in a phrase
    return numberOfPhrases;
  }
  
  /**
   * Groups the occurrences of each phrase within this section. Only phrases that meet both the
   * minimum occurrence count and the minimum TF-IDF score are kept.
   */
  private void addCandidatePhrases(List candidatePhrases, 
                                    int currentPhraseLength, List sortedTokens, 
                                    int numberOfPhrasesInCurrentDocument) {
    Map phrase2RecordOfPhraseOccurencesMap = new HashMap();
    for(int phraseStartIndex = 0;
    phraseStartIndex <= (sortedTokens.size() - currentPhraseLength);
    phraseStartIndex++) {
      // if the first word of this phrase is one of the words prohibited, 
      // skip this possible phrase
      if(!setContainsWord(wordsProhibitedAtStartOfPhraseSet,  
                          (Annotation)sortedTokens.get(phraseStartIndex))) {
        // if the last word of this phrase is one of the words prohibited, 
        // skip this possible phrase
        if(!setContainsWord(wordsProhibitedAtEndOfPhraseSet,  
                            (Annotation)sortedTokens.get(
                              phraseStartIndex + currentPhraseLength - 1))) {
          String currentPhrase = 
              getPhrase(phraseStartIndex,
                        phraseStartIndex + currentPhraseLength - 1,
                        sortedTokens);
          recordNewOccurence(phrase2RecordOfPhraseOccurencesMap, 
                             currentPhrase,
                             phraseStartIndex,
                             phraseStartIndex + currentPhraseLength - 1,
                             numberOfPhrasesInCurrentDocument);
        } // If the last word isn't prohibited
      } // If the first word isn't prohibited
    } // Looping through all possible phrases of this lengths
    Iterator allPhraseIterator = phrase2RecordOfPhraseOccurencesMap.values().iterator();
    while(allPhraseIterator.hasNext()) {
      CandidatePhrase currentPhrase = 
        (CandidatePhrase)allPhraseIterator.next();
      if((currentPhrase.numberOfOccurences() 
          >= minimumNumberOfOccurencesForEachKeyPhrase) &&
         (currentPhrase.tfidfScore() >= minimumTFIDFValueOfKeyPhrases)){
        candidatePhrases.add(currentPhrase);
      } // If this phrase is candidate key phrase
    } // Looping through all phrases seen in the data
  } // addCandidatePhrases()
  
  /**
   * The prohibition is tested on the output word feature, while phrase keys are built from the
   * input word feature.
   */
  private boolean setContainsWord(Set prohibitedWordsSet, Annotation token) {
    return prohibitedWordsSet.contains(token.getFeatures().get(outputWordFeature));
  } // setContainsWord()
  
  /**
   * The first occurrence of a phrase creates its CandidatePhrase; later occurrences are added to
   * it.
   */
  private void recordNewOccurence(Map phrase2RecordOfPhraseOccurencesMap, 
                                  String currentPhrase, 
                                  int phraseStartIndex, int phraseEndIndex,
                                  int numberOfPhrasesInCurrentDocument) {
    CandidatePhrase recordOfPhraseSoFar = 
      (CandidatePhrase)phrase2RecordOfPhraseOccurencesMap.get(currentPhrase);
    if(recordOfPhraseSoFar == null) {
      phrase2RecordOfPhraseOccurencesMap.put(currentPhrase, 
                                             new CandidatePhrase(this,
                                                                 currentPhrase,
                                                                 phraseStartIndex,
                                                                 phraseEndIndex,
                                                                 numberOfPhrasesInCurrentDocument)
                                            );
    }
    else { // If there exists a phrase in the record with this token sequence
      recordOfPhraseSoFar.addNewOccurence(phraseStartIndex, phraseEndIndex);
    } // If this phrase has been seen in the document before    
  } // recordNewOccurence()
  
  /**
   * Scores a phrase as log(documents / (document frequency + 1)) times its share of the phrases in
   * the current section. For example, 100 documents, a document frequency of 4, and 3 occurrences
   * among 150 phrases give log(20) * 3 / 150, about 0.06. An unseen phrase uses a document
   * frequency of 0. The int count is divided by a double, so the division is not truncated. When
   * the document frequency plus one reaches the document count, the score is zero or below. With
   * no documents counted, the log is of zero, so the score is negative infinity and fails any
   * finite minimum.
   */
  double tfidfScore(String phrase, double frequencyInCurrentDocument,
  double numberOfPhrasesInCurrentDocument) {
    Integer documentFrequencyInteger = 
      (Integer)phrase2IDFMap.get(phrase);
    double documentFrequency; 
    if(documentFrequencyInteger == null) { // Hasn't been seen
      documentFrequency = 0.0;
    }
    else {
      documentFrequency = documentFrequencyInteger.intValue();
    }
    // IDF here is log(numberOfDocuments/(documentFrequency + 1))
    return Math.log(numberOfDocumentsInCollection / 
         (documentFrequency + 1)) *
         frequencyInCurrentDocument / 
         numberOfPhrasesInCurrentDocument;    
  } // tfidfScore
  
  private void populateStopWordsSet(URL wordListURL, Set wordSet) 
                                       throws ResourceInstantiationException {
    URLConnection wordListConnection;
    try {
      wordListConnection = wordListURL.openConnection();
      readInWords(wordListConnection, wordSet);
    } catch(IOException ex) {
      ex.printStackTrace();
      throw new ResourceInstantiationException("Unable to open the URL: " + 
                                               wordListURL);
    }     
  } // populateStopWordsSet()
 
  /**
   * One word per line, with surrounding whitespace trimmed.
   */
  private void readInWords(URLConnection wordListConnection, Set wordSet) 
                                                              throws IOException{
    BufferedReader theBufferedReader = 
      new BufferedReader(new InputStreamReader(wordListConnection.getInputStream()));
    String line;
    try {
      while((line = theBufferedReader.readLine()) != null) {            
        String newStopWord = line.trim();
        if(newStopWord != null) wordSet.add(newStopWord);
      } // while there are still words to read in      
    } finally {
      theBufferedReader.close();
    }
  } // readInWords
  
  //  Runtime parameters
  public String getInputASName() { return inputASName; }
  /**
   * An empty name is stored as null.
   */
  public void setInputASName(String inputASName) { 
    if(inputASName == null  || inputASName.equals("")) this.inputASName = null;
    else this.inputASName = inputASName; 
  }

  /**
   * Null is shown as an empty string, and the setter turns an empty string back into null, which
   * makes the whole document one unit.
   */
  public String getInputSectionAnnotation() { 
    if(inputSectionAnnotation == null) return "";
    return inputSectionAnnotation; 
  }
  public void setInputSectionAnnotation(String inputSectionAnnotation) { 
    if(inputSectionAnnotation == null || inputSectionAnnotation.equals("")) 
      this.inputSectionAnnotation = null;
    else this.inputSectionAnnotation = inputSectionAnnotation; 
  }

  public String getInputWordFeature() { return inputWordFeature; }
  public void setInputWordFeature(String inputWordFeature) { 
    this.inputWordFeature = inputWordFeature; 
  }

  public String getKeyPhraseAnnotation() { return keyPhraseAnnotation; }
  public void setKeyPhraseAnnotation(String keyPhraseAnnotation) {
    this.keyPhraseAnnotation = keyPhraseAnnotation; 
  }

  public Boolean getMarkKeyPhrasesOnSegment() { 
    return new Boolean(markKeyPhrasesOnSegment); 
  }
  public void setMarkKeyPhrasesOnSegment(Boolean markKeyPhrasesOnSegment) {
    this.markKeyPhrasesOnSegment = markKeyPhrasesOnSegment.booleanValue(); 
  }
  
  public Integer getMaximumLengthOfKeyPhrase() { 
    return new Integer(maximumLengthOfKeyPhrase); 
  }
  
  /**
   * The boxed setters unbox directly, so a null argument throws NullPointerException.
   */
  public void setMaximumLengthOfKeyPhrase(Integer maximumLengthOfKeyPhrase) {
    this.maximumLengthOfKeyPhrase = maximumLengthOfKeyPhrase.intValue(); 
  }

  public Integer getMaximumNumberOfKeyPhrasesToExtract() { 
    return new Integer(maximumNumberOfKeyPhrasesToExtract); 
  }

  public void setMaximumNumberOfKeyPhrasesToExtract(Integer maximumNumberOfKeyPhrasesToExtract) {
    this.maximumNumberOfKeyPhrasesToExtract = maximumNumberOfKeyPhrasesToExtract.intValue(); 
  }
  
  public Integer getMinimumLengthOfKeyPhrase() { 
    return new Integer(minimumLengthOfKeyPhrase); 
  }
  
  public void setMinimumLengthOfKeyPhrase(Integer minimumLengthOfKeyPhrase) {
    this.minimumLengthOfKeyPhrase = minimumLengthOfKeyPhrase.intValue(); 
  }
  
  public Integer getMinimumNumberOfOccurencesForEachKeyPhrase() { 
    return new Integer(minimumNumberOfOccurencesForEachKeyPhrase); 
  }
  
  public void setMinimumNumberOfOccurencesForEachKeyPhrase(Integer minimumNumberOfOccurencesForEachKeyPhrase) {
    this.minimumNumberOfOccurencesForEachKeyPhrase = minimumNumberOfOccurencesForEachKeyPhrase.intValue(); 
  }
  
  public Double getMinimumTFIDFValueOfKeyPhrases() { 
    return new Double(minimumTFIDFValueOfKeyPhrases); 
  }
  
  public void setMinimumTFIDFValueOfKeyPhrases(Double minimumTFIDFValueOfKeyPhrases) {
    this.minimumTFIDFValueOfKeyPhrases = minimumTFIDFValueOfKeyPhrases.doubleValue(); 
  }
  
  public String getOutputASName() { return outputASName; }
  public void setOutputASName(String outputASName) { 
    this.outputASName = outputASName; 
  }

  public String getOutputWordFeature() { return outputWordFeature; }
  public void setOutputWordFeature(String outputWordFeature) {
    this.outputWordFeature = outputWordFeature; 
  }

  public Boolean getTrainingMode() { return new Boolean(trainingMode); }
  public void setTrainingMode(Boolean trainingMode) {
    this.trainingMode = trainingMode.booleanValue(); 
  }
  
  public List getFeaturesToTransfer() { return featuresToTransferList; }
  public void setFeaturesToTransfer(List featuresList) { 
    featuresToTransferList = featuresList;
  }
  
  public String getWordAnnotation() { return wordAnnotation; }
  public void setWordAnnotation(String wordAnnotation) { 
    this.wordAnnotation = wordAnnotation;
  }
  
  public URL getWordsProhibitedAtEndOfPhrase() { 
    return wordsProhibitedAtEndOfPhrase; 
  }
  
  public void setWordsProhibitedAtEndOfPhrase(URL wordsProhibitedAtEndOfPhrase) {
    this.wordsProhibitedAtEndOfPhrase = wordsProhibitedAtEndOfPhrase; 
  }
  
  public URL getWordsProhibitedAtStartOfPhrase() { 
    return wordsProhibitedAtStartOfPhrase; 
  }
  
  public void setWordsProhibitedAtStartOfPhrase(URL wordsProhibitedAtStartOfPhrase) {
    this.wordsProhibitedAtStartOfPhrase = wordsProhibitedAtStartOfPhrase; 
  }
  
  public Integer getMaximumNumberOfPhrasesInModel() { 
    return new Integer(maximumNumberOfPhrasesInModel); 
  }
  
  public void setMaximumNumberOfPhrasesInModel(Integer maximumNumberOfPhrasesInModel) {
    this.maximumNumberOfPhrasesInModel = maximumNumberOfPhrasesInModel.intValue(); 
  }
  
  public Integer getMaximumNumberOfPhrasesToStoreWhileTraining() { 
    return new Integer(maximumNumberOfPhrasesToStoreWhileTraining); 
  }
  
  public void setMaximumNumberOfPhrasesToStoreWhileTraining
              (Integer maximumNumberOfPhrasesToStoreWhileTraining) {
    this.maximumNumberOfPhrasesToStoreWhileTraining = 
      maximumNumberOfPhrasesToStoreWhileTraining.intValue();    
  }
  
  public static void main(String[] args) {

    
  } // main()
  
  private int dataCollectedForPhrasesUpToThisLength = 0;
  private int dataCollectedForPhrasesOfAtLeastThisLength = 0;  
  private Set wordsProhibitedAtStartOfPhraseSet;
  private Set wordsProhibitedAtEndOfPhraseSet;
  private String inputASName = "";
  private String outputASName = "";
  private String wordAnnotation = "Token";
  private String inputWordFeature = "root";
  private String outputWordFeature = "string";
  private String inputSectionAnnotation = "TopicalSegment";
  private String keyPhraseAnnotation = "KeyPhrase";
  private boolean markKeyPhrasesOnSegment = true;
  private int minimumLengthOfKeyPhrase = 1;
  private int maximumLengthOfKeyPhrase = 4;  
  private URL urlOfModel;
  public URL getUrlOfModel() {
    return urlOfModel;
  }
  public void setUrlOfModel(URL urlOfModel) {
    this.urlOfModel = urlOfModel;
  }

  /**
   * Zero means there is no limit on the number of phrases extracted.
   */
  private int maximumNumberOfKeyPhrasesToExtract = 0; // '0' refers to ALL
  private double minimumTFIDFValueOfKeyPhrases = 0.000000;
  private int minimumNumberOfOccurencesForEachKeyPhrase = 2; 
  private URL wordsProhibitedAtStartOfPhrase;
  private URL wordsProhibitedAtEndOfPhrase;
  private boolean trainingMode = true;
  private int maximumNumberOfPhrasesInModel = 50000;
  private int maximumNumberOfPhrasesToStoreWhileTraining = 150000; 
  private List featuresToTransferList = new ArrayList();
} // class KeyPhraseExtractor
