package kz.draretor.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Нативный OBD-плагин для фронта. MainActivity регистрирует его в мосте; методов, которые
 * вызывал бы код приложения, у него пока нет.
 */
@CapacitorPlugin(name = "AoObd")
public class AoObdPlugin extends Plugin {
}
