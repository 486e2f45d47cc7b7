/*
 * Checks that DynamicEngineAdapter picks the template engine from the file extension: Mustache,
 * Handlebars or FreeMarker. It also checks that failures surface as IOException. The anonymous
 * executor stands in for the generator's template lookup and serves inline template text.
 */
package briletix.framework.openapi.codegen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.openapitools.codegen.api.TemplatingExecutor;

class DynamicEngineAdapterTest {
  /** Serves inline templates; the .ftl one is loaded from the test classpath by its path. */
  private static final TemplatingExecutor EXECUTOR = new TemplatingExecutor() {
    private final Map<String, String> templates = Map.of(
        "adapter.mustache", "{{#flag}}on{{/flag}}{{^flag}}off{{/flag}} {{name}}",
        "adapter.hbs", "{{#if flag}}on{{else}}off{{/if}} {{name}}");

    @Override
    public String getFullTemplateContents(String name) {
      return templates.get(name);
    }

    @Override
    public Path getFullTemplatePath(String name) {
      return Paths.get(name);
    }
  };

  @Test
  void sendsEachTemplateToTheEngineOfItsExtension() throws IOException {
    DynamicEngineAdapter adapter = new DynamicEngineAdapter();
    // With flag false every engine must take its else branch, so all three templates give the same
    // "off Ann".
    Map<String, Object> bundle = Map.of("flag", false, "name", "Ann");
    assertEquals("off Ann", adapter.compileTemplate(EXECUTOR, bundle, "adapter.mustache"));
    assertEquals("off Ann", adapter.compileTemplate(EXECUTOR, bundle, "adapter.hbs"));
    // trim allows for trailing whitespace carried by the .ftl file.
    assertEquals("off Ann", adapter.compileTemplate(EXECUTOR, bundle, "adapter.ftl").trim());
    // An extension with no engine is reported as an IOException.
    assertThrows(IOException.class, () -> adapter.compileTemplate(EXECUTOR, bundle, "adapter.txt"));
  }

  @Test
  void freeMarkerTemplateErrorBecomesIOException() {
    // The bundle omits "name", which the other templates use; the FreeMarker error must come back
    // as IOException.
    assertThrows(IOException.class,
        () -> new FreeMarkerEngineAdapter().compileTemplate(EXECUTOR, Map.of("flag", true), "adapter.ftl"));
  }
}
