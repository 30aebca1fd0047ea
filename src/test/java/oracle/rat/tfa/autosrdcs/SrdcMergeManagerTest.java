/*
 * Loads the shipped auto SRDC mappings from the directory that holds autosrdcmappings.xml on the
 * test classpath, and parses the SRDC XML file each mapping names. It merges the parsed
 * collections, writes the result to a temp file and parses it again. The test expects two inputs,
 * a merged file with 3 components and 2 user inputs, and null from merging an empty list.
 */
package oracle.rat.tfa.autosrdcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.rat.tfa.singletons.AutoSRDCMappings;
import oracle.rat.tfa.type.AutoSRDCType;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.xml.SrdcXMLReader;

class SrdcMergeManagerTest
{
  @TempDir
  static Path tmp;

  @Test
  void srdcsOfTheShippedMappingsMergeIntoOneCollectionThatReadsBack() throws Exception
  {
    // Mapping file names are resolved against resourcesDir, so it is set to the classpath
    // directory before the mappings load.
    Properties.resourcesDir = new File(getClass().getResource("/autosrdcmappings.xml").toURI()).getParent();
    @SuppressWarnings("unchecked")
    HashMap<String, AutoSRDCType> autoSrdcs = AutoSRDCMappings.getInstance().getAutoSrdcs();
    List<SrdcCollection> collections = new ArrayList<>();
    for (AutoSRDCType type : autoSrdcs.values())
    {
      collections.add(SrdcXMLReader.getInstance().processXML(Properties.resourcesDir + File.separator + type.getFileName()));
    }
    assertEquals(2, collections.size());

    Path merged = Files.writeString(tmp.resolve("srdc_autosrdc.xml"), SrdcMergeManager.merge(collections).toString());
    SrdcCollection back = SrdcXMLReader.getInstance().processXML(merged.toString());
    // Three components are expected after the merge; the counts are checked on the re-read file,
    // not on the in-memory merge result.
    assertEquals(3, back.getSections().get("components").size());
    assertEquals(2, back.getSections().get("user_inputs").size());
    assertNull(SrdcMergeManager.merge(new ArrayList<>()));
  }
}
