package ru.miteno.wc_irkutsk

/**
 * Класс с JavaScript-скриптами для работы с WebView
 */
object WebScripts {
    
    /**
     * Скрипт, объявляющий window.doNative для передачи данных в AndroidBridge
     */
    fun getInterfaceScript(): String = """
        window.doNative = function(data) {
            window.AndroidBridge.doNative(JSON.stringify(data));
        };
    """.trimIndent()

    /**
     * Скрипт для смены филиала
     */
    fun getBranchSelectScript(): String = """
        fm.MOBIC_SETTINGS.switchBranchItem();
    """.trimIndent()

    /**
     * Скрипт для установки высоты контейнера
     */
    fun getSetHeightScript(): String = """
        (function() {
            function setHeight() {
                document.body.style.height = window.innerHeight + 'px';
                document.body.style.minHeight = window.innerHeight + 'px';
                document.documentElement.style.height = window.innerHeight + 'px';
            }
            
            // Устанавливаем высоту сразу
            setHeight();
            
            // Обновляем при изменении размера окна
            window.addEventListener('resize', setHeight);
        })();
    """.trimIndent()

    /**
     * Скрипт для определения цветов из элементов страницы
     */
    fun getColorDetectionScript(): String = """
        (function() {
            function getRealColor(element, defaultColor) {
                if (!element) return defaultColor;
                const style = window.getComputedStyle(element);
                const color = style.backgroundColor;
                
                if (color.startsWith('rgba')) {
                    const values = color.match(/[\d.]+/g);
                    if (values.length >= 3) {
                        const r = Math.round(values[0]);
                        const g = Math.round(values[1]);
                        const b = Math.round(values[2]);
                        return '#' + [r, g, b].map(x => {
                            const hex = x.toString(16);
                            return hex.length === 1 ? '0' + hex : hex;
                        }).join('');
                    }
                }
                else if (color.startsWith('rgb')) {
                    const values = color.match(/\d+/g);
                    if (values.length >= 3) {
                        const r = parseInt(values[0]);
                        const g = parseInt(values[1]);
                        const b = parseInt(values[2]);
                        return '#' + [r, g, b].map(x => {
                            const hex = x.toString(16);
                            return hex.length === 1 ? '0' + hex : hex;
                        }).join('');
                    }
                }
                return color || defaultColor;
            }

            try {
                const toolbarLogo = document.querySelector('.color-primary');
                const pcProfile = document.getElementById('pcProfile');
                const tabbar = document.querySelector('.x-tabbar');
                
                const isProfileVisible = pcProfile && 
                    window.getComputedStyle(pcProfile).display !== 'none';
                
                let bottomColor;
                let hasBottomNav = false;
                
                if (tabbar && isProfileVisible) {
                    const primaryColorElement = document.querySelector('.color-primary');
                    bottomColor = getRealColor(primaryColorElement, '#E51E24');
                    hasBottomNav = true;
                } else {
                    const backgroundColorElement = document.querySelector('.color-background');
                    bottomColor = getRealColor(backgroundColorElement, '#F5F5F5');
                    hasBottomNav = false;
                }

                return JSON.stringify({
                    headerColor: getRealColor(toolbarLogo, '#D42427'),
                    bottomNavColor: bottomColor,
                    hasBottomNav: hasBottomNav,
                    isProfileVisible: isProfileVisible
                });
            } catch(e) {
                console.error('Error detecting colors:', e);
                return JSON.stringify({
                    headerColor: '#D42427',
                    bottomNavColor: '#F5F5F5',
                    hasBottomNav: false,
                    isProfileVisible: false
                });
            }
        })();
    """.trimIndent()
}
