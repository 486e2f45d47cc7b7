/*
 * Generates code from three OpenAPI specs with the Cronapi codegen and checks the generated block
 * classes and datasource JSON. The @BeforeAll step must run the generator first, because every
 * test reads files from the shared static temp folders rather than generating its own. Each spec
 * has its own folder so outputs cannot mix. Two specs use the default block package and one sets
 * BLOCK_PACKAGE, which is why the expected paths differ. The last test calls postProcessFile
 * directly on a broken file, with no generation run.
 */
package briletix.framework.openapi.codegen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openapitools.codegen.DefaultGenerator;
import org.openapitools.codegen.config.CodegenConfigurator;

class CronapiJavaCodegenTest {
  /**
   * Default output folder for block classes, used when no block package is given; the tiny spec's
   * test asserts that this folder is absent.
   */
  private static final String SAMPLE_BLOCKS = "src/main/java/briletix/openapi/client/block/";

  @TempDir
  static Path sample;
  @TempDir
  static Path tiny;
  @TempDir
  static Path untagged;

  @BeforeAll
  static void generate() {
    // A null block package leaves BLOCK_PACKAGE unset, so this output lands under SAMPLE_BLOCKS.
    generate("orders.yaml", sample, null);
    generate("tiny.yaml", tiny, "com.acme.blocks");
    generate("untagged.yaml", untagged, null);
  }

  /** Runs the codegen as the CLI does. */
  private static void generate(String spec, Path output, String blockPackage) {
    // The generator is looked up by its fully qualified class name, and the spec path is relative
    // to the working directory.
    CodegenConfigurator configurator = new CodegenConfigurator()
        .setGeneratorName(CronapiJavaCodegen.class.getName())
        .setInputSpec(new File("src/test/resources", spec).getPath())
        .setOutputDir(output.toString());
    if (blockPackage != null) {
      configurator.addAdditionalProperty(CronapiJavaCodegen.BLOCK_PACKAGE, blockPackage);
    }
    // Any failure here aborts @BeforeAll, which fails every test in the class.
    new DefaultGenerator().opts(configurator.toClientOptInput()).generate();
  }

  private static String read(Path output, String file) throws IOException {
    return Files.readString(output.resolve(file));
  }

  @Test
  void writesBlockMethodsForBlocklyAndAllOperationsWithTagCategories() throws IOException {
    String customers = read(sample, SAMPLE_BLOCKS + "CustomersBlocks.java");
    // The category joins the spec-wide "Sales" category, checked in ApiClientBlocks below, with
    // the tag name as "Sales - Customers".
    assertTrue(customers.contains("public static final String CATEGORY_NAME = \"Sales - Customers\";"));
    assertTrue(customers.contains("public static List getCustomerOrders(ApiClient apiClient, String id)"));
    assertTrue(customers.contains("return new CustomersApi(apiClient).getCustomerOrders(id);"));
    assertFalse(customers.contains("getCustomers("), "a DATASOURCE operation gets no block");

    String orders = read(sample, SAMPLE_BLOCKS + "SalesOrdersBlocks.java");
    assertTrue(orders.contains("public static final String CATEGORY_NAME = \"Sales - Sales Orders\";"));
    assertTrue(orders.contains("public static GetOrders200Response getOrders(ApiClient apiClient)"));
    assertFalse(orders.contains("createOrder"), "an untyped operation gets no block");

    String apiClientBlocks = read(sample, SAMPLE_BLOCKS + "ApiClientBlocks.java");
    assertTrue(apiClientBlocks.contains("CATEGORY_NAME = \"Sales\";"));
    assertTrue(apiClientBlocks.contains("NEW_API_CLIENT_NAME = \"Sales - Nova Conexão\";"));
    assertTrue(apiClientBlocks.contains("public static ApiClient newApiClient(String basePath)"));
  }

  @Test
  void specWithoutRootExtensionsUsesTheTitleAndBlockPackage() throws IOException {
    String blocks = read(tiny, "src/main/java/com/acme/blocks/DefaultBlocks.java");
    assertTrue(blocks.startsWith("package com.acme.blocks;"));
    assertTrue(blocks.contains("CATEGORY_NAME = \"Tiny 100%\";"));
    // The exact text, including the newline and four-space indent, means template whitespace
    // changes break this check; a void operation yields a bare call with no return.
    assertTrue(blocks.contains("public static void ping(ApiClient apiClient) throws ApiException {\n    new DefaultApi(apiClient).ping();"));

    String apiClientBlocks = read(tiny, "src/main/java/com/acme/blocks/ApiClientBlocks.java");
    assertTrue(apiClientBlocks.contains("CATEGORY_NAME = \"Tiny 100%\";"));
    assertTrue(apiClientBlocks.contains("NEW_API_CLIENT_NAME = \"Nova Conexão\";"));
    // With a block package set, nothing is written under the default path.
    assertFalse(Files.exists(tiny.resolve(SAMPLE_BLOCKS)));

    // an operation without the d.results shape keeps its entry, without entity and fields
    JsonNode ping = new ObjectMapper().readTree(read(tiny, "src/main/resources/META-INF/datasources/tiny.datasource.json"))
        .get("datasources").get(0);
    // get(0) assumes the ping operation is the first datasource entry.
    assertEquals("ping", ping.get("name").asText());
    assertFalse(ping.has("entity") || ping.has("fields"));
  }

  @Test
  void categoryTagsWithoutDeclaredTagsAndAPrimitiveDKeepTheStemAndTheEntry() throws IOException {
    String blocks = read(untagged, SAMPLE_BLOCKS + "ItemsBlocks.java");
    assertTrue(blocks.contains("CATEGORY_NAME = \"Stock - Items\";"));

    JsonNode count = new ObjectMapper().readTree(read(untagged, "src/main/resources/META-INF/datasources/untagged.datasource.json"))
        .get("datasources").get(0);
    assertEquals("countItems", count.get("name").asText());
    assertFalse(count.has("entity"));
  }

  @Test
  void writesDatasourcesWithEntitiesFieldsAndLinks() throws IOException {
    String json = read(sample, "src/main/resources/META-INF/datasources/orders.datasource.json");
    // Checks the two-space indent and the " : " separator that Jackson's default pretty printer
    // writes.
    assertTrue(json.contains("\n  \"name\" : \"orders\","), "pretty-printed");
    JsonNode root = new ObjectMapper().readTree(json);
    assertEquals("Sales", root.get("category").asText());

    Map<String, JsonNode> byName = new LinkedHashMap<>();
    root.get("datasources").forEach(datasource -> byName.put(datasource.get("name").asText(), datasource));
    // Comparing as a list checks order as well as names; the LinkedHashMap keeps array order, but
    // a duplicate name would collapse into one key.
    assertEquals(List.of("getCustomers", "getOrders"), new ArrayList<>(byName.keySet()));

    JsonNode customers = byName.get("getCustomers");
    assertEquals("Customer", customers.get("entity").asText());
    assertEquals("name", customers.get("fields").get(1).get("name").asText());

    JsonNode orders = byName.get("getOrders");
    assertEquals("/Orders", orders.get("path").asText());
    assertEquals("Order", orders.get("entity").asText());
    JsonNode customerField = orders.get("fields").get(2);
    assertEquals("customer", customerField.get("name").asText());
    assertEquals("Customer", customerField.get("type").asText());
    // The link is checked against whatever id the getCustomers entry got, not against a fixed
    // string.
    assertEquals(customers.get("id").asText(), customerField.get("datasource").asText());
    // Field 0 is not an entity reference, so it must carry no datasource link.
    assertFalse(orders.get("fields").get(0).has("datasource"));
  }

  @Test
  void postProcessFileStopsOnJsonThatDoesNotParse(@TempDir Path folder) throws IOException {
    // Truncated JSON; the codegen instance is fresh and never ran a generation.
    File file = Files.writeString(folder.resolve("broken.json"), "{\"id\": ").toFile();
    assertThrows(RuntimeException.class, () -> new CronapiJavaCodegen().postProcessFile(file, "supporting-file"));
  }
}
