/*
 * Builds a word list file, runs the spell checker over a sentence with one misspelling, and
 * records each flagged word with its first suggestion through a listener.
 */
package com.elvovia.noah.media.text;

import static org.junit.Assert.assertEquals;

import com.swabunga.spell.engine.Word;
import com.swabunga.spell.event.SpellChecker;
import com.swabunga.spell.event.StringWordTokenizer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The spell check of the diagnosis text: jazzy's checker over NoahSpellDictionary and a dictionary file. */
public class NoahSpellDictionaryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void flagsMisspeltWordAndSuggestsTheRightOne() throws Exception {
		File file = tmp.newFile("test.dic");
		// One word per line; fractured and fracture are both listed, so the first suggestion has
		// to be the closer one.
		Files.write(file.toPath(), Arrays.asList("the", "patient", "has", "a", "fractured", "fracture", "of", "femur"), StandardCharsets.UTF_8);
		List<String> flagged = new ArrayList<>();
		List<String> suggested = new ArrayList<>();
		SpellChecker checker = new SpellChecker(new NoahSpellDictionary(file));
		checker.addSpellCheckListener(e -> {
			flagged.add(e.getInvalidWord());
			suggested.add(((Word) e.getSuggestions().get(0)).getWord());
			e.ignoreWord(false);
		});
		// The capitalised The must not be flagged although only the lower-case form is listed.
		checker.checkSpelling(new StringWordTokenizer("The patient has a fractrue of the femur"));
		assertEquals(Arrays.asList("fractrue"), flagged);
		assertEquals(Arrays.asList("fracture"), suggested);
	}
}
