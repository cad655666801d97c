/*
 * Finds regex rule scripts by name and turns each script's whole text into a DefaultRuleScript. A
 * name is first looked up as a ".regexrule" resource beside this class on the classpath, then as a
 * file of the same name in the "regexrulescript" folder under the configuration root. loadAll
 * lists that folder and passes each base name back through the same lookup. Both lookup paths read
 * the stream through the private load and close it in a finally block.
 */
package com.talvolor.bliss.music.policy.tagsync.regex.rulescript;

import com.talvolor.bliss.platform.model.PlatformUtils;
import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.log4j.Logger;

public class RegexRuleScriptLoader {
   private static final File RULE_LOCATION = new File(PlatformUtils.BLISS_CONF_DIR_ROOT, "regexrulescript");
   private static final Logger LOG = Logger.getLogger(RegexRuleScriptLoader.class);

   public static DefaultRuleScript load(String regexRuleScriptName) {
      // With no leading slash, Class.getResource resolves the name relative to this class's
      // package.
      URL resource = RegexRuleScriptLoader.class.getResource(regexRuleScriptName + ".regexrule");
      if (resource != null) {
         InputStream openStream = null;
         try {
            openStream = resource.openStream();
            return load(regexRuleScriptName, openStream);
         } catch (IOException e) {
            LOG.warn("Failed to load regex rule script from classpath for: " + regexRuleScriptName, e);
         } finally {
            if (openStream != null) {
               try {
                  openStream.close();
               } catch (IOException e) {
                  LOG.warn("Failed to close " + InputStream.class.getSimpleName() + " for " + regexRuleScriptName);
               }
            }
         }
      }

      final File externalFile = new File(RULE_LOCATION, regexRuleScriptName + ".regexrule");
      if (externalFile.isFile()) {
         InputStream openStream = null;
         try {
            openStream = FileUtils.openInputStream(externalFile);
            return load(regexRuleScriptName, openStream);
         } catch (IOException e) {
            LOG.error("Failed to load regex rule script from external file for: " + regexRuleScriptName, e);
            throw Throwables.propagate(e);
         } finally {
            if (openStream != null) {
               try {
                  openStream.close();
               } catch (IOException e) {
                  LOG.warn("Failed to close " + InputStream.class.getSimpleName() + " for " + regexRuleScriptName);
               }
            }
         }
      }

      // Reached when neither the classpath nor the configuration folder has the script.
      throw new IllegalStateException("Couldn't find " + regexRuleScriptName);
   }

   private static DefaultRuleScript load(String regexRuleScriptName, InputStream openStream) throws IOException {
      // IOUtils.toString without a charset decodes with the platform default charset.
      return new DefaultRuleScript(IOUtils.toString(openStream));
   }

   public static Iterable<DefaultRuleScript> loadAll() {
      // A missing folder yields an empty result instead of an error.
      if (!RULE_LOCATION.isDirectory()) {
         return ImmutableList.of();
      }

      // The false directory filter stops recursion, so only scripts directly inside the folder are
      // found.
      Collection<File> scripts = FileUtils.listFiles(RULE_LOCATION, FileFilterUtils.suffixFileFilter(".regexrule"),
               FileFilterUtils.falseFileFilter());
      // The result is a lazy view that reloads every script on each iteration. Because loading
      // goes by base name, a classpath resource with the same name wins over the listed file, and
      // a file removed after listing makes iteration throw IllegalStateException.
      return Iterables.transform(scripts, new Function<Object, DefaultRuleScript>() {
         @Override
         public DefaultRuleScript apply(Object file) {
            File foundFile = (File) file;
            return load(FilenameUtils.getBaseName(foundFile.getName()));
         }
      });
   }
}
