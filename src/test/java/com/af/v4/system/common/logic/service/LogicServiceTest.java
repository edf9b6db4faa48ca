/*
 * Spring Boot integration tests that drive LogicService against the classpath Logic registry,
 * Redis and the configured data sources, while capturing console output for log checks. Tests sign
 * users in through SecurityContextHolder where permissions matter, and signOut clears the user
 * after each test. Remote calls go to a local RemoteLogicStub on a free port, and environment and
 * cache changes are undone at the end of the test that makes them.
 */
package com.af.v4.system.common.logic.service;

import com.af.v4.system.common.core.exception.LogicException;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.resource.constant.CacheKey;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import remote.RemoteLogicStub;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;

import static org.junit.jupiter.api.Assertions.*;

@SpringBootTest
@ExtendWith(OutputCaptureExtension.class)
class LogicServiceTest {
    @Autowired
    private LogicService logicService;
    @Autowired
    private ConfigurableEnvironment environment;
    @Autowired
    private StringRedisTemplate redisTemplate;

    /**
     * Replaces the current authentication with a token holding exactly these authorities; the
     * three-argument token counts as authenticated, and names prefixed ROLE_ act as roles for
     * AuthLogic.
     */
    private static void signIn(String... authorities) {
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken("user", null, AuthorityUtils.createAuthorityList(authorities)));
    }

    /**
     * SecurityContextHolder is thread-local, so without this a user signed in by one test would
     * remain for the next test run on the same thread.
     */
    @AfterEach
    void signOut() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void runsLogicWithEnvResourceAndNestedRun() {
        assertTrue(logicService.has("hello"));
        assertFalse(logicService.has("missing"));
        // The same greeting must come out whether hello is run from a JSONObject or reached
        // through nested from JSON text.
        assertEquals("Hello, Tom (af)", logicService.run("hello", new JSONObject().put("name", "Tom")));
        assertEquals("nested: Hello, Tom (af)", logicService.run("nested", "{\"name\":\"Tom\"}"));
        // runExpression evaluates the source with the map as variables, so a + b with 1 and 2
        // gives 3.
        assertEquals(3, logicService.runExpression("a + b", Map.of("a", 1, "b", 2)));
    }

    @Test
    void buildsParamsFromText() {
        // Asserts that an object whose only key is data, even with spaces around it, is flattened
        // to data's fields plus standardData holding the compact original text.
        JSONObject standard = (JSONObject) logicService.run("echo", " {\"data\":{\"a\":1}} ");
        assertEquals(1, standard.getInt("a"));
        assertEquals(new JSONObject("{\"data\":{\"a\":1}}").toString(), standard.getString("standardData"));
        // With a second key beside data no flattening happens, so the keys stay data and b.
        JSONObject notSole = (JSONObject) logicService.run("echo", "{\"data\":{\"a\":1},\"b\":2}");
        assertEquals(Set.of("data", "b"), notSole.keySet());
        // A JSON array arrives under arr, and XML text under xml without the surrounding spaces.
        assertEquals(2, ((JSONObject) logicService.run("echo", "[1,2]")).getJSONArray("arr").length());
        assertEquals("<a>1</a>", ((JSONObject) logicService.run("echo", " <a>1</a> ")).getString("xml"));
        // The text 42 makes the run fail with LogicException.
        assertThrows(LogicException.class, () -> logicService.run("hello", "42"));
    }

    @Test
    void wrapsFailuresWithCodeOfDeepestCause() {
        // The wrapped message names the Logic and its source path, and code 401 survives the
        // wrapping.
        LogicException direct = assertThrows(LogicException.class, () -> logicService.run("fail", "{}"));
        assertTrue(direct.getMessage().contains("Logic[fail]") && direct.getMessage().contains("logic/fail.logic"));
        assertEquals(401, direct.getCode());
        // When failNested fails through fail, the outer message names both Logics and the code is
        // still 401, so the deepest code is kept through each level.
        LogicException nested = assertThrows(LogicException.class, () -> logicService.run("failNested", "{}"));
        assertTrue(nested.getMessage().startsWith("Logic[failNested]"));
        assertTrue(nested.getMessage().contains("Logic[fail]"));
        assertEquals(401, nested.getCode());
        // An unknown name gives a plain ServiceException naming it rather than a LogicException,
        // the same kind LogicMapper.getResource throws for an unknown alias.
        ServiceException unknown = assertThrows(ServiceException.class, () -> logicService.run("missing", "{}"));
        assertTrue(unknown.getMessage().contains("missing"));
    }

    @Test
    void warnsOfDeprecatedLogicOnlyInLocal(CapturedOutput output) {
        logicService.run("old", "{}");
        // Under the test configuration's environment type, running the deprecated Logic old prints
        // a warning that points to echo.
        assertTrue(output.getOut().contains("Logic[old]已标记废弃，可能会在后续版本中移除，请迁移到新API[echo]"));
        // A property source added first overrides application.env-type, and ApplicationService
        // reads the property on each call, so PROD applies without a restart.
        environment.getPropertySources().addFirst(new MapPropertySource("prod", Map.of("application.env-type", "PROD")));
        try {
            // Only output after this offset is checked, so the earlier warning doesn't count.
            int before = output.getOut().length();
            logicService.run("old", "{}");
            assertFalse(output.getOut().substring(before).contains("已标记废弃"));
        } finally {
            // Removed in finally so PROD doesn't leak into later tests sharing this cached
            // context.
            environment.getPropertySources().remove("prod");
        }
    }

    /**
     * Runs a Logic with an optional data source name and joins the returned dataSource and
     * database entries, e.g. master/MASTER.
     */
    private String probe(String logicName, String dataSource) {
        Map<?, ?> result = (Map<?, ?>) logicService.run(logicName, new JSONObject(), dataSource);
        return result.get("dataSource") + "/" + result.get("database");
    }

    @Test
    void choosesDataSourceByRouterThenResourceThenDefault() {
        // These four asserts set the order: an explicit name beats the Logic's own configured
        // source, which beats the default master, so probeSlave alone gives slave but probeSlave
        // with master gives master.
        assertEquals("master/MASTER", probe("probe", null));
        assertEquals("slave/SLAVE", probe("probe", "slave"));
        assertEquals("slave/SLAVE", probe("probeSlave", null));
        assertEquals("master/MASTER", probe("probeSlave", "master"));
        // After the runs the thread is back on the default, because withDataSource restores the
        // previous name.
        assertEquals("master", DynamicDataSource.getDataSource());
        // An unconfigured name fails, and the LogicException message names both the Logic and the
        // data source.
        LogicException unknown = assertThrows(LogicException.class, () -> probe("probe", "nowhere"));
        assertTrue(unknown.getMessage().startsWith("Logic[probe]") && unknown.getMessage().contains("nowhere"));
    }

    @Test
    void checksPermissionsAndRolesBeforeRunning(CapturedOutput output) {
        // echo runs with nobody signed in, while permOr then fails with 401, the code AuthLogic
        // uses when no user is signed in.
        assertNotNull(logicService.run("echo", "{}"));
        assertEquals(401, assertThrows(ServiceException.class, () -> logicService.run("permOr", "{}")).getCode());
        signIn("order:read", "ROLE_admin");
        // This user passes permOr, roleOr and permAndRole, but fails permAnd with 403 and also
        // fails roleAnd.
        for (String allowed : new String[]{"permOr", "roleOr", "permAndRole"}) {
            assertNotNull(logicService.run(allowed, "{}"));
        }
        assertEquals(403, assertThrows(ServiceException.class, () -> logicService.run("permAnd", "{}")).getCode());
        assertThrows(ServiceException.class, () -> logicService.run("roleAnd", "{}"));
        signIn("order:read", "order:edit", "ROLE_audit");
        assertNotNull(logicService.run("permAnd", "{}"));
        int before = output.getOut().length();
        // After switching users, permAndRole is refused and no 执行Logic line appears, showing that
        // the check happens before the Logic runs.
        assertThrows(ServiceException.class, () -> logicService.run("permAndRole", "{}"));
        assertFalse(output.getOut().substring(before).contains("执行Logic"));
        signIn("ROLE_admin", "ROLE_audit");
        assertNotNull(logicService.run("roleAnd", "{}"));
    }

    @Test
    void runsAsyncWithinSemaphoreForTheCaller() throws Exception {
        // runAsync with text yields a future holding the same result that run gives.
        assertEquals("Hello, Ann (af)", logicService.runAsync("hello", "{\"name\":\"Ann\"}").get());
        signIn("order:read");
        // The permission check in the async run must see the caller's signed-in user.
        assertNotNull(logicService.runAsync("permOr", new JSONObject()).get());
        CountDownLatch gate = new CountDownLatch(1);
        Semaphore semaphore = new Semaphore(1);
        // With a single permit, the first run holds it until the gate opens, so tryAcquire fails
        // in the meantime.
        CompletableFuture<Object> first = logicService.runAsync("await", new JSONObject().put("gate", gate), semaphore);
        assertFalse(semaphore.tryAcquire());
        gate.countDown();
        assertEquals("done", first.get());
        // The permit comes back after success, and below also after failure, where get wraps the
        // LogicException in an ExecutionException.
        assertEquals(1, semaphore.availablePermits());
        ExecutionException failed = assertThrows(ExecutionException.class,
                () -> logicService.runAsync("fail", new JSONObject(), semaphore).get());
        assertInstanceOf(LogicException.class, failed.getCause());
        assertEquals(1, semaphore.availablePermits());
        // An empty name, or text that is not an object, fails at the call itself with
        // IllegalArgumentException, not later through the future.
        assertThrows(IllegalArgumentException.class, () -> logicService.runAsync("", new JSONObject()));
        assertThrows(IllegalArgumentException.class, () -> logicService.runAsync("echo", "1"));
    }

    @Test
    void runsLogicOnRemoteService() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from the server address.
        HttpServer server = RemoteLogicStub.start(0);
        String service = "127.0.0.1:" + server.getAddress().getPort();
        try {
            // The data echoed by the stub shows the Logic name, the params and the from-source
            // header value inner.
            JSONObject data = logicService.remoteRun(service, "hello", new JSONObject().put("a", 1));
            assertEquals("hello", data.getString("logicName"));
            assertEquals(1, data.getJSONObject("params").getInt("a"));
            assertEquals("inner", data.getString("source"));
            LogicException refused = assertThrows(LogicException.class, () -> logicService.remoteRun(service, "hello", "[1]"));
            assertTrue(refused.getMessage().contains("http://" + service + "/logic/hello"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void deletesOnlyCacheOfTheLogic() {
        // Keys of Logic AB and a bare A:p1 share text with A's keys but must survive, because the
        // pattern for A is logic:data:A:* and not A*.
        String[] own = {CacheKey.getLogicDataCacheKey("A", "p1"), CacheKey.getLogicDataCacheKey("A", "p2")};
        String[] others = {CacheKey.getLogicDataCacheKey("AB", "p1"), "A:p1"};
        for (String key : own) redisTemplate.opsForValue().set(key, "1");
        for (String key : others) redisTemplate.opsForValue().set(key, "1");
        logicService.deleteCache("A");
        // A second call, with nothing left to delete, must not fail.
        logicService.deleteCache("A");
        for (String key : own) assertFalse(redisTemplate.hasKey(key));
        for (String key : others) assertTrue(redisTemplate.hasKey(key));
        // Removes the surviving keys so later runs start clean.
        redisTemplate.delete(List.of(others));
    }
}
