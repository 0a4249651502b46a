/*
 * Adapts the jaspell SpellChecker to the SpellDictionary interface that the Swing spellchecker
 * uses. The constructor loads the dictionary from the file's absolute path, and correctness checks
 * go straight to SpellChecker. Suggestions come back as strings and are wrapped as Word objects
 * with a fixed cost of 1; both getSuggestions overloads ignore their extra arguments.
 */
package com.elvovia.noah.media.text;

import com.elvovia.noah.common.NoahException;
import com.swabunga.jaspell.SpellChecker;
import com.swabunga.spell.engine.SpellDictionary;
import com.swabunga.spell.engine.Word;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NoahSpellDictionary implements SpellDictionary
{

 SpellChecker spellCheck;

 public NoahSpellDictionary( File filename ) throws NoahException
 {
     spellCheck = new SpellChecker();

     try
     {
        spellCheck.initialize( filename.getAbsolutePath()  );
     }
     catch (Exception e)
     {
         // Any load failure is rethrown as a NoahException.
         throw NoahException.toNoahException( e );
     }
 }


 public void addWord(String s)
 {
  // The word goes into the loaded dictionary map with a count of 1.
  spellCheck.getDictionary().put( s , new Integer( 1 ) );
 }

 public List getSuggestions(String s , int i)
 {
    List list = spellCheck.findMostSimilarList(s);
    return toWords( list );
 }


 protected List toWords( List list )
 {
   List newList = new ArrayList(30);
   for (Iterator it = list.iterator(); it.hasNext();)
   {
    String s = (String)it.next();
    // Every suggestion gets the same cost, so their order stays the one jaspell returned.
    newList.add( new Word( s , 1 ) );
   }

   return newList;
 }


 public List getSuggestions(String s, int i, int[][] errorDestPos)
 {  //find most similar list
    List list = spellCheck.findMostSimilarList(s);
    return toWords( list );
 }


 public boolean isCorrect(String s)
 {
     return spellCheck.isCorrect(s);
 }

}
